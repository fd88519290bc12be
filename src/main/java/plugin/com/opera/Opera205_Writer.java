package plugin.com.opera;

import com.wedomo.halo.plugin.Pak;
import com.wedomo.halo.plugin.PakImage;
import com.wedomo.halo.plugin.PakString;
import com.wedomo.halo.plugin.PakUnknown;
import com.wedomo.halo.plugin.PakWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 *
 * Writer implementation for Opera205 paks
 * 
 */

public class Opera205_Writer implements PakWriter {
	
	
	private final static String PLUGIN_NAME = "Opera205";
	

	/* (non-Javadoc)
	 * @see com.wedomo.halo.plugin.PakWriter#writePak(com.wedomo.halo.plugin.Pak, java.lang.String)
	 */
	public void writePak(Pak pak, String s) throws Exception {
		try (FileOutputStream out = new FileOutputStream(s)) {
			writePak(pak, out);
		}
		
	}
	
	public static int[] specialSections = new int[] { 1, 7, 4 };

	
	/* (non-Javadoc)
	 * @see com.wedomo.halo.plugin.PakWriter#writePak(com.wedomo.halo.plugin.Pak, java.io.OutputStream)
	 */
	public void writePak(Pak pak, OutputStream out) throws Exception {
		
		// Objects are consumed in exactly the order the reader added them. Any other type at a
		// position makes a cast fail.
		Vector objects = pak.getObjects();
		Iterator it = objects.iterator();
		
		int length = (Integer) pak.getBreakPoint(0);
		System.out.println( "" + length+" "+pak.getBreakPoints().size() );
		
		
		// There is one chunk per section. Every index from 0 to length - 2 needs a marker, or its
		// null chunk fails when offsets are built.
		byte[][] data = new byte[length-1][];
	
		// With length 3, offsets[0] is 2. Chunks of 10 and 5 bytes give offsets 10 and 13, which
		// the reader turns back into sizes 10 and 5. The offsets are shorts, so a running sum
		// above 32767 is refused.
		short[] offsets =  new short[length];
		offsets[0] = (short)((length*2) - 4); //first offset is derived from the offset table size
		
		//first collect all data
		while (it.hasNext()) {
		
					Object po = it.next();
			
					// each section starts with an unknown object holding the index of the section
					if (po instanceof PakUnknown) {
						
						PakUnknown pu = (PakUnknown) po;
						// The section index comes from the marker's first byte and must be below
						// length - 1 to fit in data.
						int index = pu.getData()[0];
						// strings followed by raw data
						if (index == specialSections[0]) {
							// Break point 1 is the number of strings the reader found before the
							// raw tail.
							int size =(Integer) pak.getBreakPoint(1);
							
							ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
							DataOutputStream dos1 = new DataOutputStream(baos1);
							
							for (int i=0; i<size; i++) {
									PakString ps = (PakString)it.next();
									dos1.writeUTF(ps.getText());
							}
							PakUnknown tail = (PakUnknown)it.next();
							dos1.write(tail.getData());
					
							data[index] = baos1.toByteArray();
							baos1.close();
						
						}  // signature, version and strings
						else if (index == specialSections[1]) {
							
							// a section of another signature or version is copied back as it was
							Object first = it.next();
							if (first instanceof PakUnknown) {
								data[index] = ((PakUnknown) first).getData();
								continue;
							}
							ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
							DataOutputStream dos1 = new DataOutputStream(baos1);
							
							
							//write signature
							dos1.writeShort((short)3);
							//write version
							dos1.writeByte((byte)1);
						
							//write first entry
							PakString ps= (PakString)first;
							dos1.writeUTF(ps.getText());
						
							//write number of entries
							ps= (PakString)it.next();
							// The text must be a decimal number. It counts the strings written
							// before and after it, so size - 2 more follow.
							int size = Integer.parseInt(ps.getText());
							dos1.writeShort(size);
							
							//write next entry
							ps= (PakString)it.next();
							dos1.writeUTF(ps.getText());
						
							//write remaining entries
							
							for (int k = 0; k < size-2; k++) {
								ps= (PakString)it.next();
								dos1.writeUTF(ps.getText());
							}
							
							//add to data
							
							data[index] = baos1.toByteArray();
							baos1.close();
							
						}	else if (index == specialSections[2]) {
							//entries with two strings, an image and a byte
							
							ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
							DataOutputStream dos1 = new DataOutputStream(baos1);
						
							//write first count
							PakString ps2 = (PakString)it.next();
							int size1 = Integer.parseInt(ps2.getText());
							// writeByte keeps only the low 8 bits, which the reader reads back as
							// a signed count.
							dos1.writeByte(size1);
							
							//write second count
							ps2 = (PakString)it.next();
							int size2 = Integer.parseInt(ps2.getText());
							dos1.writeByte(size2);
							
							for(int k=0; k<size1+size2; k++) {
							
								PakString ps3 = (PakString)it.next();
								dos1.writeUTF(ps3.getText());
							
								PakString ps4 = (PakString)it.next();
								dos1.writeUTF(ps4.getText());
							
								PakImage pi = (PakImage)it.next();
								byte[] imageBytes= pi.getImageAsByte();
								// The reader accepts lengths only up to 32767, so a longer image
								// is refused.
								if (imageBytes.length > Short.MAX_VALUE) {
									throw new IOException("Image too large: " + imageBytes.length);
								}
								dos1.writeShort(imageBytes.length);
								dos1.write(imageBytes);
							
								PakString ps5 = (PakString)it.next();
								dos1.writeByte(Integer.parseInt(ps5.getText()));
							
							}
						
							//add section to sections
							data[index] = baos1.toByteArray();
							baos1.close();
						
						} else {
						
							PakImage pi = (PakImage)it.next();
							data[index]= pi.getImageAsByte();
						
						}
				
					}
		
		}
		
		//create the offset table
		for (int i=1; i<offsets.length; i++) {
			//minus 2, matching the section length computed by the reader
			int offset = offsets[i-1]+ data[i-1].length-2;
			if (offset > Short.MAX_VALUE) {
				throw new IOException("Pak too large: offset " + offset);
			}
			offsets[i] = (short)offset;
		}
			
		
		ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
		DataOutputStream dos2 = new DataOutputStream(baos2);
			
		// The offset table goes first, and the reader derives the count from its first value: (2 +
		// 4) / 2 = 3 in the example above.
		for (short offset : offsets) {
					System.out.println(""+offset);
					dos2.writeShort(offset);
		}
		
		for(byte[] chunk: data) {
			dos2.write(chunk);
		}
		
		// Nothing reaches out until the whole pak is built, so a failure while collecting writes
		// no bytes.
		baos2.writeTo(out);
		baos2.close();
		
	}

	/* (non-Javadoc)
	 * @see com.wedomo.halo.plugin.PakWriter#getDescription()
	 */
	public String getDescription() {
		return PLUGIN_NAME;
	}

	/* (non-Javadoc)
	 * @see com.wedomo.halo.plugin.PakWriter#getName()
	 */
	public String getName() {
		return PLUGIN_NAME;
	}

}
