/*
 * One phone of a group as a run of its own (test class path): the start harness (Start) in a second
 * JVM on this machine, with the class path of the JVM that starts it (tests: Surefire's), as the README's
 * two-run commands start it. The phone at address local (127.0.0.x) has the other phone at other
 * (its UDP discovery target); the group owner's address (host.192.168.43.1) is 127.0.0.1, every other
 * address the code names is 127.0.0.1 too. Options are the harness's settings (key=value). Its output
 * is echoed with the address and the seconds since the start in front, and can be awaited line by line.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Run implements AutoCloseable {

	private final Process process;
	private final List<String> lines = new ArrayList<String>();
	private int read;

	private Run(Process process, String local) {
		this.process = process;
		long start = System.currentTimeMillis();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					System.out.printf("[%s %5.1fs] %s%n", local, (System.currentTimeMillis() - start) / 1000.0, line);
					synchronized (lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (IOException ended) {
			}
			synchronized (lines) {
				lines.add(null);
				lines.notifyAll();
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Starts the phone at local with the air folder air and the harness options (e.g. "click=..."). */
	public static Run phone(String local, String other, File air, String... options) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-XX:TieredStopAtLevel=1", // starts faster
				"-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED",
				"-Dhost.local=" + local, "-Dhost.255.255.255.255=" + other, "-Dhost.192.168.43.3=" + local,
				"-Dair=" + air.getAbsolutePath()));
		for (String host : new String[] { "192.168.43.1", "192.168.1.1", "storage.example", "feedback.example",
				"api.market.example", "www.vendor.example" }) {
			command.add("-Dhost." + host + "=127.0.0.1");
		}
		for (String option : options) {
			command.add("-D" + option);
		}
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", Start.class.getName()));
		return new Run(new ProcessBuilder(command).redirectErrorStream(true).start(), local);
	}

	/** Waits for the next line (after those already awaited) that contains text; fails when the run ends or ms pass. */
	public String await(String text, long ms) throws InterruptedException {
		return await(text, ms, () -> {
		});
	}

	/** The same, running meanwhile every 100 ms (a Robolectric test idles its main looper there). */
	public String await(String text, long ms, Runnable meanwhile) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			synchronized (lines) {
				for (; read < lines.size(); read++) {
					String line = lines.get(read);
					if (line == null) {
						throw new AssertionError("run ended without \"" + text + "\"");
					} else if (line.contains(text)) {
						read++;
						return line;
					}
				}
				if (System.currentTimeMillis() >= end) {
					throw new AssertionError("no \"" + text + "\" in " + ms + " ms");
				}
				lines.wait(100);
			}
			meanwhile.run();
		}
	}

	/** Switches the phone off. */
	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
