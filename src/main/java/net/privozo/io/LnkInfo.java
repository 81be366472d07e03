package net.privozo.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the target of a Microsoft Windows shortcut (.lnk, the Shell Link Binary File Format):
 * the LinkInfo's local base path or network share name plus its common path suffix, or else the
 * relative path of its string data, taken from the folder of the shortcut.
 */
public class LnkInfo {
	private static final int HAS_LINK_TARGET_ID_LIST = 0x1;
	private static final int HAS_LINK_INFO = 0x2;
	private static final int HAS_NAME = 0x4;
	private static final int HAS_RELATIVE_PATH = 0x8;
	private static final int IS_UNICODE = 0x80;
	private static final int VOLUME_ID_AND_LOCAL_BASE_PATH = 0x1;
	private static final int COMMON_NETWORK_RELATIVE_LINK = 0x2;

	private final String linkedPath;

	/**
	 * @throws UncheckedIOException if the file can't be read
	 */
	public LnkInfo(File lnkFile) {
		ByteBuffer b;
		try {
			b = ByteBuffer.wrap(Files.readAllBytes(lnkFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		int flags = b.getInt(0x14);
		int pos = b.getInt(0); // header size
		if ((flags & HAS_LINK_TARGET_ID_LIST) != 0) {
			pos += 2 + (b.getShort(pos) & 0xFFFF);
		}
		String path = null;
		if ((flags & HAS_LINK_INFO) != 0) {
			boolean unicodeOffsets = b.getInt(pos + 4) >= 0x24;
			int infoFlags = b.getInt(pos + 8);
			String base = null;
			if ((infoFlags & VOLUME_ID_AND_LOCAL_BASE_PATH) != 0) {
				base = unicodeOffsets
						? unicode(b, pos + b.getInt(pos + 0x1C))
						: ansi(b, pos + b.getInt(pos + 0x10));
			} else if ((infoFlags & COMMON_NETWORK_RELATIVE_LINK) != 0) {
				int cnrl = pos + b.getInt(pos + 0x14);
				int netNameOffset = b.getInt(cnrl + 8);
				base = netNameOffset > 0x14
						? unicode(b, cnrl + b.getInt(cnrl + 0x14))
						: ansi(b, cnrl + netNameOffset);
			}
			if (base != null) {
				String suffix = unicodeOffsets
						? unicode(b, pos + b.getInt(pos + 0x20))
						: ansi(b, pos + b.getInt(pos + 0x18));
				path = suffix.isEmpty() || base.endsWith("\\") ? base + suffix : base + "\\" + suffix;
			}
			pos += b.getInt(pos); // LinkInfoSize
		}
		if (path == null && (flags & HAS_RELATIVE_PATH) != 0) {
			int charSize = (flags & IS_UNICODE) != 0 ? 2 : 1;
			if ((flags & HAS_NAME) != 0) {
				pos += 2 + charSize * (b.getShort(pos) & 0xFFFF);
			}
			int count = b.getShort(pos) & 0xFFFF;
			String relative = new String(b.array(), pos + 2, count * charSize,
					charSize == 2 ? StandardCharsets.UTF_16LE : Charset.defaultCharset());
			path = new File(lnkFile.getAbsoluteFile().getParentFile(), relative.replace('\\', File.separatorChar)).getPath();
		}
		linkedPath = path;
	}

	/**
	 * @return the path of the shortcut's target, or null if the shortcut names none
	 */
	public String getLinkedPath() {
		return linkedPath;
	}

	/** NUL-terminated string in the system code page */
	private static String ansi(ByteBuffer b, int at) {
		int end = at;
		while (b.get(end) != 0) {
			end++;
		}
		return new String(b.array(), at, end - at, Charset.defaultCharset());
	}

	/** NUL-terminated UTF-16LE string */
	private static String unicode(ByteBuffer b, int at) {
		int end = at;
		while (b.getShort(end) != 0) {
			end += 2;
		}
		return new String(b.array(), at, end - at, StandardCharsets.UTF_16LE);
	}
}
