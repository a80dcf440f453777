package unnamed;

/** A file event of NioTransferSampleActivity for its handler: the file's id. */
public class FileEventMessage {
	public long fileId;
}
