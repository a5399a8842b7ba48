import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step: android-all holds hidden API methods that the real SDK's android.jar leaves out. One
 * of them, Context.getMainThreadHandler(), clashes with the framework's static
 * XApplication.getMainThreadHandler(), so javac rejects it. This copies the named classes out of the
 * jar without that method, into a folder that javac sees before the jar; the build deletes the
 * copies after compiling, so tests run on the real classes.
 * Usage: java tools/StripHidden.java JAR OUTDIR METHOD DESCRIPTOR CLASS...
 */
public class StripHidden {

	public static void main(String[] args) throws Exception {
		try (ZipFile jar = new ZipFile(args[0])) {
			for (int i = 4; i < args.length; ++i) {
				String entry = args[i] + ".class";
				ZipEntry ze = jar.getEntry(entry);
				byte[] data;
				try (InputStream is = jar.getInputStream(ze)) {
					data = is.readAllBytes();
				}
				File out = new File(args[1], entry);
				out.getParentFile().mkdirs();
				try (FileOutputStream fos = new FileOutputStream(out)) {
					fos.write(strip(data, args[2], args[3]));
				}
			}
		}
	}

	static byte[] strip(byte[] data, String method, String descriptor) throws Exception {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
		in.skipBytes(8);
		int count = in.readUnsignedShort();
		String[] utf8 = new String[count];
		for (int i = 1; i < count; ++i) {
			int tag = in.readUnsignedByte();
			switch (tag) {
			case 1:
				utf8[i] = in.readUTF();
				break;
			case 5:
			case 6:
				in.skipBytes(8);
				++i;
				break;
			case 7: case 8: case 16: case 19: case 20:
				in.skipBytes(2);
				break;
			case 15:
				in.skipBytes(3);
				break;
			default:
				in.skipBytes(4);
			}
		}
		in.skipBytes(6);
		in.skipBytes(2 * in.readUnsignedShort());
		skipMembers(in, in.readUnsignedShort());
		int methodsCountPos = data.length - in.available();
		int methods = in.readUnsignedShort();
		for (int m = 0; m < methods; ++m) {
			int start = data.length - in.available();
			in.skipBytes(2);
			String name = utf8[in.readUnsignedShort()];
			String desc = utf8[in.readUnsignedShort()];
			skipAttributes(in);
			int end = data.length - in.available();
			if (method.equals(name) && descriptor.equals(desc)) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(data, 0, methodsCountPos);
				bos.write((methods - 1) >> 8);
				bos.write((methods - 1) & 0xff);
				bos.write(data, methodsCountPos + 2, start - methodsCountPos - 2);
				bos.write(data, end, data.length - end);
				return bos.toByteArray();
			}
		}
		return data;
	}

	static void skipMembers(DataInputStream in, int count) throws Exception {
		for (int i = 0; i < count; ++i) {
			in.skipBytes(6);
			skipAttributes(in);
		}
	}

	static void skipAttributes(DataInputStream in) throws Exception {
		int count = in.readUnsignedShort();
		for (int i = 0; i < count; ++i) {
			in.skipBytes(2);
			in.skipBytes(in.readInt());
		}
	}
}
