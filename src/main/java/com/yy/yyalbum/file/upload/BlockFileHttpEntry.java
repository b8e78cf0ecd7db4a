package com.yy.yyalbum.file.upload;

import java.io.IOException;
import java.io.OutputStream;

/**
 * multipart/form-data body with one file part holding one block of a big file.
 */
public class BlockFileHttpEntry extends SingleFileHttpEntity {
	private final UploadBlock mBlock;

	public BlockFileHttpEntry(UploadBlock block, String name) {
		// The length is the block size, so Content-Length covers only this block plus the part
		// head and tail.
		super(name, block.getFileName(), block.getBlockSize());
		mBlock = block;
	}

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		// Only this block's bytes are written between the head and the tail.
		mBlock.writeTo(out);
	}
}
