package plugin.com.opera;

import com.wedomo.halo.plugin.Pak;
import com.wedomo.halo.plugin.PakImage;
import com.wedomo.halo.plugin.PakReader;
import com.wedomo.halo.plugin.PakString;
import com.wedomo.halo.plugin.PakUnknown;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader implementation for Opera205 paks
 * 
 */
public class Opera205_Reader implements PakReader {
	
	private final static String PLUGIN_NAME = "Opera205";
	
	

	public Pak readPak(String s) throws Exception {
		try (FileInputStream in = new FileInputStream(s)) {
			return readPak(in);
		}
	}
	

	public static int[] specialSections = new int[] { 1, 7, 4 };

	/**
	 * reads the pak.
	 * 
	 * Format:
	 * SIZE OF OFFSET TABLE (2 Byte)
	 * SECTION OFFSETS (2 Byte each)
	 * Content...
	 */
	public Pak readPak(InputStream stream) throws Exception {
		
			Pak pak = new Pak();
			int[] indexes = Opera205_Reader.specialSections;
			DataInputStream dis = new DataInputStream(stream);
			
			// A size of 16 gives length 10, so 9 more offsets are read and 9 sections follow. The
			// value is read as a signed short.
			int length = ((dis.readShort()) + 4) / 2;
			if (length < 1) {
				throw new IOException("Invalid offset table size: " + length);
			}
			short[] offsets = new short[length];
			offsets[0] = (short) ((length * 2) - 4); //first offset is derived from the offset table size
			// Break point 0 holds the offset count. The writer sizes its section and offset tables
			// from it.
			pak.addBreakPoint(new Integer(length));
			for (int i = 1; i < length; i++) {
				offsets[i] = dis.readShort();
				System.out.println(""+offsets[i]);
			}
			
			// start parsing of sections
			for (int i = 0; i < length - 1; i++) {
				
				// reads the data of one section and marks it with its index
				
				int sectionSize = offsets[i + 1] + 2 - offsets[i];
				// A section's size is the next offset + 2 - this offset, so offsets 16 and 40 give
				// 26 bytes. The writer subtracts the same 2 when it builds offsets.
				if (sectionSize < 0) {
					throw new IOException("Invalid size of section " + i + ": " + sectionSize);
				}
				byte[] data = new byte[sectionSize];
				dis.readFully(data);
				// This marker holds the section index as one byte. The writer reads it back to
				// decide how to consume the objects after it, so it must come before them.
				PakUnknown pu = new PakUnknown(new byte[]{(byte)i });
				
				pak.addObject(pu);
				
				// These indexes must match the writer's specialSections table, or sections are written back
				// with the wrong layout.
				if (i == indexes[0]) {
					// list of strings followed by raw data
					DataInputStream di = new DataInputStream(new ByteArrayInputStream(data));
					int index = 0;
					String ss = "";
					
					try {
						// first all strings up to "o:A"
						while (di.available() > 0 && !ss.equals("o:A")) {
							// The loop stops only after "o:A" is read, so that string is kept as
							// an entry too.
							ss = di.readUTF();
							PakString ps = new PakString(ss);
							ps.setDescription(ps.getText());
							pak.addObject(ps);
							index++;
						
						}
						// then the remaining bytes as unknown data
						byte[] un = new byte[di.available()];
						di.read(un);
						
						PakUnknown tail = new PakUnknown(un);
						
						pak.addObject(tail);
					} catch (Exception e) {
						di.close();
						throw e;
					}
					// Break point 1 holds the number of strings read, "o:A" included. The writer
					// reads exactly that many strings and then the tail.
					pak.addBreakPoint(new Integer(index));
					
				} 
				// signature 3, version 1, then strings
				else if (i == indexes[1]) {
					DataInputStream in = new DataInputStream(
							new ByteArrayInputStream(data));
					// The section needs signature 3 followed by version byte 1. Otherwise its
					// bytes stay in the pak as they are, after its marker.
					if (3 != in.readShort()) {
						try {
							in.close();
							// keeps the section for the writer to copy back
							pak.addObject(new PakUnknown(data));
							continue;
						} catch (Exception ioexception) {
							ioexception.printStackTrace();
						}
					}
					byte version = 0;
					if ((version = in.readByte()) != 1) {
						try {
							//only version 1 is supported
							in.close();
							// keeps the section for the writer to copy back
							pak.addObject(new PakUnknown(data));
							continue;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						String s = in.readUTF();
						PakString ps = new PakString(s);
						ps.setDescription(ps.getText());
						pak.addObject(ps);
						int count = in.readShort();
						if (count < 2) {
							throw new IOException("Invalid number of entries: " + count);
						}
						// The count includes the two strings read around it, so a count of 5
						// leaves 3 more strings.
						String as[] = new String[count - 2];
						int length1 = as.length + 2;
						
						ps = new PakString(length1 + "");
						ps.setDescription(ps.getText());
						pak.addObject(ps);
						
						s = in.readUTF();
						ps = new PakString(s);
						ps.setDescription(ps.getText());
						pak.addObject(ps);
						
						for (int k = 0; k < as.length; k++) {
							as[k] = in.readUTF();
							ps = new PakString(as[k]);
							ps.setDescription(ps.getText());
							pak.addObject(ps);
						}

					}
					catch(IOException e){
						e.printStackTrace();
						throw e;
					}
					in.close();
					
				} else if (i == indexes[2]) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					// These are two signed counts, and the entries number their sum. A negative
					// sum reads no entries.
					byte count = in.readByte();
					PakString ps = new PakString(count+"");
					ps.setDescription(ps.getText());
					pak.addObject(ps);
							
					byte count1 = in.readByte();
					ps = new PakString(count1 +"");
					ps.setDescription(ps.getText());
					pak.addObject(ps);
							
					
					for (int k = 0; k < count + count1; k++) {
						String firstString = in.readUTF();
						String secondString = in.readUTF();
						
						short len = in.readShort();
						// Image lengths are a signed short, so only 0 to 32767 bytes are accepted.
						if (len < 0) {
							throw new IOException("Invalid image size: " + len);
						}
						byte[] image = new byte[len];
						in.readFully(image);
						byte trailingByte = in.readByte();
						
						ps = new PakString(firstString);
						ps.setDescription(ps.getText());
						pak.addObject(ps);
						
						ps = new PakString(secondString);
						ps.setDescription(ps.getText());
						pak.addObject(ps);
					
						PakImage pi = new PakImage(image, 0);
						pi.setDescription("PNG");
						pak.addObject(pi);
						
						// The trailing byte is kept as decimal text so the writer can parse it
						// back with Integer.parseInt.
						ps = new PakString(trailingByte + "");
						ps.setDescription(ps.getText());
						pak.addObject(ps);
						
					}
				} 
				// all other sections are PNG images
				else {
					try {
						PakImage pi = new PakImage(data, 0);
						pi.setDescription("PNG");
						pak.addObject(pi);
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		
		
		
		return pak;
	}


	/**
	 *  (non-Javadoc)
	 * @see com.wedomo.halo.plugin.PakReader#getDescription()
	 */
	public String getDescription() {
		return PLUGIN_NAME;
	}

	/**
	 *  (non-Javadoc)
	 * @see com.wedomo.halo.plugin.PakReader#getName()
	 */
	public String getName() {
		return PLUGIN_NAME;
	}

}
