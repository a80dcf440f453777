package unnamed;

import com.dalbemex.nio.dao.NioFileInfo;

/** A transfer event of TransferSampleActivity for its handler: the file, size, percent and speed. */
public class TransferProgress {
	public NioFileInfo fileInfo;
	public long size;
	public int status;
	public float rate;
}
