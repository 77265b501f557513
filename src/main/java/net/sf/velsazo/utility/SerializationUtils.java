package net.sf.velsazo.utility;

import com.veldano.webrtc.util.ByteUtil;
import com.veldano.webrtc.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.media.Format;

/**
 * Serialization and deserialization of FMJ format data as hex strings.
 */
public class SerializationUtils {
		
	
	/**
	 * Deserializes a format from its hex encoded serialized form.
	 * 
	 * @param hex hex encoded serialized format
	 * @return the deserialized format
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Format deserialize(String hex) throws IOException, ClassNotFoundException {
		// The string must hex-encode a Java serialization stream whose single object is a Format,
		// or the cast below throws ClassCastException.
		byte[] data = StringUtil.hexStringToByteArray(hex);
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		ObjectInputStream oin = new ObjectInputStream(bin);
		Object o = oin.readObject();
		oin.close();
		bin.close();
		return (Format) o;
	}
	
	public static String serialize(Format format) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();		
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(format);	
		// Closing flushes the stream's buffered data into bos, so this must happen before
		// toByteArray() is read; the hex result can be passed back to deserialize.
		oos.close();
		bos.close();			
		return ByteUtil.toHexString(bos.toByteArray());
	}
	
}
