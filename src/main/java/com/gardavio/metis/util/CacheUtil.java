/*
 * Writes one object to an app-private file and reads it back using Java serialization through
 * Metis.application. Neither method throws: with no application set, or on an I/O or
 * deserialization error, saving returns false and loading returns null.
 */
package com.gardavio.metis.util;

import android.content.Context;

import com.gardavio.metis.Metis;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class CacheUtil {
    /**
     * MODE_PRIVATE replaces any existing file. The result is true only once writeObject completes,
     * and a non-serializable object fails with an IOException, giving false.
     */
    public static boolean saveObject(String fileName, Object obj) {
        if (Metis.application == null) {
            return false;
        }

        boolean result = false;
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(Metis.application.openFileOutput(fileName, Context.MODE_PRIVATE));
            objectOutputStream.writeObject(obj);
            result = true;
        } catch (FileNotFoundException e) {
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e) {
        } catch (IOException e) {
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException ex) {
                }
            }
        }

        return result;
    }

    /**
     * Returns the stored object with no type check, so callers must cast it and handle a failed
     * cast themselves.
     */
    public static Object loadObject(String fileName) {
        if (Metis.application == null) {
            return null;
        }

        ObjectInputStream objectInputStream = null;
        Object obj = null;
        try {
            objectInputStream = new ObjectInputStream(Metis.application.openFileInput(fileName));
            obj = objectInputStream.readObject();
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        } catch (StreamCorruptedException e) {
        } catch (OptionalDataException e) {
        } catch (ClassNotFoundException e) {
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (IndexOutOfBoundsException e) {
        } catch (ClassCastException e) {
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException ex) {
                }
            }
        }

        return obj;
    }
}
