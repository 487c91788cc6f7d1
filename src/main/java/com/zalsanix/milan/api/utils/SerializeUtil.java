/*
 * Converts objects to and from byte arrays in memory with Java serialization. Each method logs any
 * failure and returns null, so a null result can mean either an error or a serialized null.
 */
package com.zalsanix.milan.api.utils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class SerializeUtil {
	
	public static byte[] serializeObject(Object o)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out;
		try {
			out = new ObjectOutputStream(bos);
			// The object graph must be Serializable; otherwise a NotSerializableException, which
			// is an IOException, leads to a null return.
			out.writeObject(o);
			// Closing flushes the object stream's buffer into bos; calling toByteArray before this
			// could return incomplete bytes.
			out.close();      
			// Get the bytes of the serialized object
			byte[] buf = bos.toByteArray();
			return buf;
		} catch (IOException ioe) {
			Log.e("serializeObject", "error", ioe);       
			return null;
		}
	}
	public static Object deserializeObject(byte[] b)
	{
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
			// A class missing from this runtime raises ClassNotFoundException, which is logged and
			// turned into null.
			Object object = in.readObject();
			in.close();
			return object;
		} catch(ClassNotFoundException cnfe) {
			Log.e("deserializeObject", "class not found error", cnfe);
			return null;
		} catch(IOException ioe) {
			Log.e("deserializeObject", "io error", ioe);
			return null;
		}  
	}

}
