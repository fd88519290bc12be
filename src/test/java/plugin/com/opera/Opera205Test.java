/*
 * Tests the Opera205 reader and writer plug-ins against paks built in memory. The helpers encode
 * each section with a DataOutputStream and put the offset table the reader expects in front of
 * them. describe flattens a Pak's objects into strings, so a read can be checked as one list. The
 * tests read every section kind, write a pak back, and check the error messages for bad sizes and
 * counts.
 */
package plugin.com.opera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wedomo.halo.plugin.Pak;
import com.wedomo.halo.plugin.PakImage;
import com.wedomo.halo.plugin.PakReader;
import com.wedomo.halo.plugin.PakString;
import com.wedomo.halo.plugin.PakUnknown;
import com.wedomo.halo.plugin.PakWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Opera205Test {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PakReader reader = new Opera205_Reader();

	private final PakWriter writer = new Opera205_Writer();

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	/**
	 * Runs the body against a fresh buffer and returns what it wrote; every section and whole pak
	 * below is built this way.
	 */
	static byte[] bytes(Body body) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		body.write(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	/** A pak in the reader's layout: table size, the offsets after it, then the sections. */
	static byte[] pak(byte[]... sections) throws IOException {
		return bytes(out -> {
			int offset = sections.length * 2 - 2;
			out.writeShort(offset);
			for (byte[] section : sections) {
				offset += section.length - 2;
				out.writeShort(offset);
			}
			for (byte[] section : sections) {
				out.write(section);
			}
		});
	}

	/**
	 * Five bytes: the start of a PNG signature plus a marker n, so each image can be told apart in
	 * describe output, where 0x89 prints as -119.
	 */
	static byte[] image(int n) {
		return new byte[] { (byte) 0x89, 'P', 'N', 'G', (byte) n };
	}

	/** Every section kind: images, strings with a tail at 1, entries at 4, signed strings at 7. */
	static byte[] fullPak() throws IOException {
		byte[] strings = bytes(out -> {
			out.writeUTF("title");
			out.writeUTF("bb");
			out.writeUTF("o:A");
			out.write(new byte[] { 7, 8, 9 });
		});
		byte[] entries = bytes(out -> {
			out.writeByte(1);
			out.writeByte(1);
			for (String name : new String[] { "one", "two" }) {
				out.writeUTF(name);
				out.writeUTF(name + " label");
				out.writeShort(5);
				out.write(image(name.length() * 10));
				out.writeByte(-5);
			}
		});
		byte[] signed = bytes(out -> {
			out.writeShort(3);
			out.writeByte(1);
			out.writeUTF("first");
			out.writeShort(4);
			out.writeUTF("second");
			out.writeUTF("x");
			out.writeUTF("y");
		});
		return pak(image(0), strings, image(2), image(3), entries, image(5), image(6), signed, image(8));
	}

	/**
	 * Any object that is neither a string nor an image is cast to PakUnknown, so another class
	 * would throw ClassCastException here rather than show up in the list.
	 */
	static List<String> describe(Pak pak) {
		List<String> list = new ArrayList<String>();
		for (Object o : pak.getObjects()) {
			if (o instanceof PakString) {
				list.add(((PakString) o).getText());
			} else if (o instanceof PakImage) {
				list.add("image" + Arrays.toString(((PakImage) o).getImageAsByte()));
			} else {
				list.add("raw" + Arrays.toString(((PakUnknown) o).getData()));
			}
		}
		return list;
	}

	private Pak read(byte[] pak) throws Exception {
		return reader.readPak(new ByteArrayInputStream(pak));
	}

	@Test
	public void readsEverySectionInOrder() throws Exception {
		// a stream may hand over fewer bytes than asked for in one call
		Pak pak = reader.readPak(new FilterInputStream(new ByteArrayInputStream(fullPak())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		assertEquals(Arrays.asList(
				"raw[0]", "image[-119, 80, 78, 71, 0]",
				"raw[1]", "title", "bb", "o:A", "raw[7, 8, 9]",
				"raw[2]", "image[-119, 80, 78, 71, 2]",
				"raw[3]", "image[-119, 80, 78, 71, 3]",
				"raw[4]", "1", "1",
				"one", "one label", "image[-119, 80, 78, 71, 30]", "-5",
				"two", "two label", "image[-119, 80, 78, 71, 30]", "-5",
				"raw[5]", "image[-119, 80, 78, 71, 5]",
				"raw[6]", "image[-119, 80, 78, 71, 6]",
				"raw[7]", "first", "4", "second", "x", "y",
				"raw[8]", "image[-119, 80, 78, 71, 8]"), describe(pak));
		// The break points the reader records for fullPak are fixed by this assertion.
		assertEquals(Arrays.asList(10, 3), pak.getBreakPoints());
	}

	@Test
	public void writesBackTheSameBytesAndALongerString() throws Exception {
		byte[] original = fullPak();
		File in = folder.newFile("in.pak");
		File out = folder.newFile("out.pak");
		Files.write(in.toPath(), original);
		// Goes through files so the path overloads of readPak and writePak are covered; the other
		// tests use streams.
		Pak pak = reader.readPak(in.getPath());
		writer.writePak(pak, out.getPath());
		assertArrayEquals(original, Files.readAllBytes(out.toPath()));

		List<String> expected = describe(pak);
		// Index 4 is "bb": the reader puts a raw marker holding the section number before each
		// section, so the order is raw[0], image 0, raw[1], "title", "bb".
		expected.set(4, "a much longer string");
		pak.getObjects().set(4, new PakString("a much longer string"));
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		writer.writePak(pak, written);
		assertEquals(expected, describe(read(written.toByteArray())));

		// Index 1 is section 0's image. At 33000 bytes the next offset is 16 + 33000 - 2 = 33014,
		// above the 32767 that a signed short holds.
		pak.getObjects().set(1, new PakImage(new byte[33000], 0));
		try {
			writer.writePak(pak, new ByteArrayOutputStream());
			fail("no IOException for a pak beyond the short offsets");
		} catch (IOException e) {
			assertEquals("Pak too large: offset 33014", e.getMessage());
		}
	}

	private void assertFails(byte[] pak, String message) throws Exception {
		try {
			read(pak);
			fail("no IOException for " + message);
		} catch (IOException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void rejectsBadSizesAndKeepsAnUnsignedSection() throws Exception {
		assertFails(bytes(out -> out.writeShort(-4)), "Invalid offset table size: 0");
		assertFails(bytes(out -> {
			out.writeShort(2);
			out.writeShort(10);
			out.writeShort(5);
			out.write(new byte[10]);
		}), "Invalid size of section 1: -3");
		byte[] empty = new byte[0];
		// Four empty sections place the entry list at section 4, where a negative image size must
		// be rejected.
		assertFails(pak(empty, empty, empty, empty, bytes(out -> {
			out.writeByte(1);
			out.writeByte(0);
			out.writeUTF("one");
			out.writeUTF("label");
			out.writeShort(-1);
		})), "Invalid image size: -1");
		// A bare two-byte section 4 is accepted, so only section 7's parse is under test here.
		assertFails(pak(empty, empty, empty, empty, new byte[2], empty, empty, bytes(out -> {
			out.writeShort(3);
			out.writeByte(1);
			out.writeUTF("first");
			out.writeShort(1);
		})), "Invalid number of entries: 1");

		// A leading short of 4 instead of 3 keeps section 7 from being parsed.
		byte[] unsigned = pak(empty, empty, empty, empty, new byte[2], empty, empty, bytes(out -> {
			out.writeShort(4);
			out.writeByte(1);
			out.writeUTF("first");
		}));
		Pak pak = read(unsigned);
		List<String> objects = describe(pak);
		// The last two objects are section 7's marker and then the whole section as raw bytes,
		// including the leading short.
		assertEquals(Arrays.asList("raw[7]", "raw[0, 4, 1, 0, 5, 102, 105, 114, 115, 116]"),
				objects.subList(objects.size() - 2, objects.size()));
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		writer.writePak(pak, written);
		// Raw sections are written back byte for byte, so the written pak matches the input
		// exactly.
		assertArrayEquals(unsigned, written.toByteArray());
	}
}
