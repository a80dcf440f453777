/*
 * Converts objects to and from Java serialization bytes, optionally wrapped in GZIP. objectToByte
 * writes through ObjectOutputStream, a buffer and, when asked, a GZIP stream into an in-memory
 * array. byteToObject reverses the same chain, so both sides must pass the same needZip flag.
 * Decoding goes through MessageInputStream, which refuses any class outside an allowed set. Both
 * methods log failures and return null instead of throwing.
 */
package com.dalbemex.wifi.util;

import android.util.Log;

import com.dalbemex.nearfield.util.SDKLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Byte 数组与对象之间转换
 * 
 */
public class MessageCodecUtil {

	/**
	 * 消息里真正传送的类：com.dalbemex.nio.dao.message 里的 NioMessage 子类，以及它们字段的类型；其余的类一律不解码
	 */
	private static final Set<String> MESSAGE_CLASSES = new HashSet<String>(Arrays.asList(
			"com.dalbemex.nio.dao.NioFileInfo", "com.dalbemex.nearfield.dao.NioUserInfo",
			"java.util.ArrayList", "java.util.Vector", "java.util.Arrays$ArrayList",
			"[B", "[Ljava.lang.Object;", "[Lcom.dalbemex.nio.dao.NioFileInfo;", "[Lcom.dalbemex.nearfield.dao.NioUserInfo;"));

	/**
	 * Rejects every class whose name neither starts with the message package prefix nor appears in
	 * MESSAGE_CLASSES. The InvalidClassException stops readObject, and byteToObject turns it into
	 * null.
	 */
	private static class MessageInputStream extends ObjectInputStream {
		MessageInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			String name = desc.getName();
			if (!name.startsWith("com.dalbemex.nio.dao.message.") && !MESSAGE_CLASSES.contains(name)) {
				throw new InvalidClassException(name, "not a message class");
			}
			return super.resolveClass(desc);
		}
	}

	/**
	 * True only when obj is an array whose component type is primitive byte, since
	 * isAssignableFrom(byte.class) matches nothing else; a null obj throws NullPointerException.
	 */
	public static boolean isByteArray(Object obj) {
		Class<? extends Object> cls = obj.getClass();
		if (cls.isArray()) {
			Class c = cls.getComponentType();
			if (c.isAssignableFrom(byte.class))
				return true;
		}
		return false;
	}

	public static byte[] objectToByte(Object obj, boolean needZip) {
		try {
			// 生成ByteArrayOutputStream对象，此对象作为ObjectOutputStream对象的输出流
			ByteArrayOutputStream bof = new ByteArrayOutputStream();
			// 生成ObjectOutputStream对象，输入源为bof
			BufferedOutputStream bos;
			ObjectOutputStream oos;
			GZIPOutputStream gos = null;
			if (needZip) {
				gos = new GZIPOutputStream(bof);
				bos = new BufferedOutputStream(gos);
				oos = new ObjectOutputStream(bos);
			} else {
				bos = new BufferedOutputStream(bof);
				oos = new ObjectOutputStream(bos);
			}
			// 写入obj对象，写入后bof字节流对象中便有内容了
			oos.writeObject(obj);
			// Flush order matters: oos pushes into bos, bos pushes into gos or bof, and closing
			// gos writes the GZIP trailer into bof. Reading bof before these steps would give
			// truncated data.
			oos.flush();
			bos.flush();
			if (needZip) {
				gos.close();
			}

			// 生成字节数组
			byte[] bt = bof.toByteArray();
			return bt;
		} catch (Exception e) {
			SDKLog.e(Log.getStackTraceString(e));
			return null;
		}

	}

	/**
	 * A null array makes the ByteArrayInputStream constructor throw, and the catch below turns
	 * that into null, as it does for bad GZIP data or a rejected class.
	 */
	public static Object byteToObject(byte[] b, boolean needZip) {
		try {
			// 生成ByteArrayInputStream对象
			ByteArrayInputStream isb = new ByteArrayInputStream(b);
			// 生成ObjectInputStream对象
			BufferedInputStream bis;
			ObjectInputStream ois;
			GZIPInputStream gzis;
			if (needZip) {
				gzis = new GZIPInputStream(isb);
				bis = new BufferedInputStream(gzis);
				ois = new MessageInputStream(bis);
			} else {
				bis = new BufferedInputStream(isb);
				ois = new MessageInputStream(bis);
			}
			// 从ois中读取对象并赋值给obj
			Object obj = ois.readObject();
			return obj;

		} catch (Exception e) {
			SDKLog.e(Log.getStackTraceString(e));
			return null;
		}
	}
}
