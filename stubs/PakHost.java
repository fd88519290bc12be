// Stand-in for the host program (the pak editor): opens a pak with the reader plug-in, lists it, saves it with the writer plug-in.
import com.wedomo.halo.plugin.Pak;
import com.wedomo.halo.plugin.PakImage;
import com.wedomo.halo.plugin.PakReader;
import com.wedomo.halo.plugin.PakString;
import com.wedomo.halo.plugin.PakUnknown;
import com.wedomo.halo.plugin.PakWriter;

import plugin.com.opera.Opera205_Reader;
import plugin.com.opera.Opera205_Writer;

public class PakHost {

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("usage: java -cp target/classes PakHost IN.pak OUT.pak");
			System.exit(2);
		}
		PakReader reader = new Opera205_Reader();
		PakWriter writer = new Opera205_Writer();
		System.out.println("plug-in: " + reader.getName());
		try {
			Pak pak = reader.readPak(args[0]);
			int position = 0;
			for (Object o : pak.getObjects()) {
				String shown = o instanceof PakString ? "\"" + ((PakString) o).getText() + "\""
						: o instanceof PakImage ? ((PakImage) o).getImageAsByte().length + " bytes"
						: ((PakUnknown) o).getData().length + " bytes";
				System.out.println(position++ + " " + o.getClass().getSimpleName() + " " + shown);
			}
			System.out.println("break points: " + pak.getBreakPoints());
			writer.writePak(pak, args[1]);
			System.out.println("saved " + args[1]);
		} catch (Exception e) {
			System.err.println("error: " + e);
			System.exit(1);
		}
	}
}
