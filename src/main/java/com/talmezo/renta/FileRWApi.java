/*
 * Converts text to and from the on-disk byte format chosen by Config.FILE_SAVE_MODE: reversed,
 * zlib-compressed, AES-encrypted, or all three in turn, with a leading byte naming the mode. Reads
 * choose their decoder from that stored byte rather than from the configured mode.
 * saveTxtToFileName encodes the text and checks the round trip. It then writes to a .del file
 * beside the target, renames it into place, sets changes_saved and starts backup and folder sync.
 * The public read and save methods log or alert on failure and return null or false instead of
 * throwing.
 */
package com.talmezo.renta;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public abstract class FileRWApi {

    /**
     * The mode used for every write, fixed once the class is loaded.
     */
    private static final Mode m_mode = Config.FILE_SAVE_MODE;
    /**
     * Set to true after each successful save; nothing in this class resets it.
     */
    static boolean changes_saved = false;

    public static String getTxt(DB.FileInfo fi) {
        return getTxtFromFileName(fi.getPath());
    }

    private static SaveApi getSaveApi() {
        return getSaveApi(m_mode);
    }
    /**
     * Returns a new codec for the mode, or null for Norm, which callers treat as storing the bytes
     * unchanged.
     */
    private static SaveApi getSaveApi(Mode mode) {
        switch (mode) {
            case Rev:
                return new SaveApi() {
                    // Reversal is its own inverse, so both directions call the same method.
                    public byte[] toFile(byte[] buf) { return reverse(buf); }
                    public byte[] fromFile(byte[] buf) { return reverse(buf); }
                };
            case Zip:
                return new SaveApi() {
                    public byte[] toFile(byte[] buf) throws IOException { return zipByteArray(buf); }
                    public byte[] fromFile(byte[] buf) throws IOException { return unzipByteArray(buf); }
                };
            case Enc1:
                return new SaveApi() {
                    // A new key spec and Cipher are built on every call, so no cipher state
                    // carries over between calls.
                    public byte[] enc_dec(int mode, byte[] buf) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                        SecretKeySpec key = new SecretKeySpec(keyValue, ALGO);
                        Cipher cipher = Cipher.getInstance(ALGO);
                        cipher.init(mode, key);
                        return cipher.doFinal(buf);
                    }
                    public byte[] encrypt(byte[] buf) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                        return enc_dec(Cipher.ENCRYPT_MODE,buf);
                    }
                    public byte[] decrypt(byte[] buf) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
                        return enc_dec(Cipher.DECRYPT_MODE,buf);
                    }
                    private final String ALGO = "AES";
                    private final byte[] keyValue = new byte[]{'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '0'};
                    public byte[] toFile(byte[] buf) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { return encrypt(buf); }
                    public byte[] fromFile(byte[] buf) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { return decrypt(buf); }
                };
            case Enc2:
                return new SaveApi() {
                    // The inner codecs are called directly, so none of them adds a mode byte; only
                    // the outer write adds one.
                    final SaveApi _rev = FileRWApi.getSaveApi(Mode.Rev);
                    final SaveApi _enc = FileRWApi.getSaveApi(Mode.Enc1);
                    final SaveApi _zip = FileRWApi.getSaveApi(Mode.Zip);
                    public byte[] toFile(byte[] buf) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                        // Writing applies zip, then encryption, then reversal, and fromFile undoes
                        // them in the opposite order.
                        return _rev.toFile(_enc.toFile(_zip.toFile(buf)));
                    }
                    public byte[] fromFile(byte[] buf) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                        return _zip.fromFile(_enc.fromFile(_rev.fromFile(buf)));
                    }
                };
            default:
                return null;
        }
    }
    /**
     * Uses the platform default charset, the same one new String uses when the text is read back.
     */
    static byte[] toFile(String data) throws Exception { return toFile(data.getBytes()); }
    /**
     * Encodes and then decodes the result at once. It throws with code 0 to 3 if the null-ness,
     * the length, any byte or the resulting text differs, so a codec that cannot reproduce its
     * input never reaches the file. Null input gives null.
     */
    private static byte[] toFile(byte[] data) throws Exception {
        if (data == null) return null;
        byte[] d = _toFile(data);
        byte[] de = fromFile(d);
        if (de == null && d != null || de != null && d == null) throw new Exception("0");
        if (de.length != data.length) throw new Exception("1");
        for (int i = 0; i < de.length; i++) {
            if (de[i] != data[i]) throw new Exception("2");
        }
        if (!new String(data).equals(new String(de))) {
            throw new Exception("3");
        }
        return d;
    }
    /**
     * In Norm mode the bytes go out without a mode byte; on read, such content is taken as Norm
     * only when its first byte is '{'.
     */
    private static byte[] _toFile(byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SaveApi a = getSaveApi();
        if (a == null) return data;
        return addMode(a.toFile(data));
    }
    /**
     * Returns a new array in reverse order, so {1,2,3} gives {3,2,1}; null stays null.
     */
    private static byte[] reverse(byte[] buf) {
        if (buf == null) return null;
        byte[] ret = new byte[buf.length];
        for (int i = 0; i < buf.length; ++i) {
            ret[i] = buf[buf.length - i - 1];
        }
        return ret;
    }
    /**
     * Byte written as the first byte of each encoded file to record how it was written.
     */
    public enum Mode {
        Norm((byte) '{'),
        Rev((byte) 1),
        Zip((byte) 2),
        Enc1((byte) 3),
        Enc2((byte) 4);
        /**
         * Declared before the static block so that it already exists when the block fills it; keys
         * are boxed Byte values, and forValue's byte argument boxes to the same type.
         */
        private static final Map typesByValue = new HashMap<Byte, Mode>();

        static {
            for (Mode t : Mode.values()) {
                // If two modes share a byte, the map is emptied and forValue then returns null for
                // every value.
                if (typesByValue.containsKey(t._val)) {
                    typesByValue.clear();
                    break;
                }
                typesByValue.put(t._val, t);
            }
        }

        Mode(byte val) {
            this._val = val;
        }

        public byte getVal() {
            return _val;
        }

        /**
         * Returns null for a byte that belongs to no mode.
         */
        public static Mode forValue(byte val) {
            return (Mode) typesByValue.get(val);
        }

        final byte _val;
    }

    /**
     * Prepends the configured mode's byte, so {a,b} becomes {mode,a,b}.
     */
    private static byte[] addMode(byte[] buf) {
        if (buf == null) return null;
        byte[] ret = new byte[buf.length + 1];
        ret[0] = m_mode.getVal();
        System.arraycopy(buf, 0, ret, 1, buf.length);
        return ret;
    }

    /**
     * Drops the first byte; null or empty input gives null.
     */
    private static byte[] rmMode(byte[] buf) {
        if (buf == null || buf.length == 0) return null;
        byte[] ret = new byte[buf.length - 1];
        System.arraycopy(buf, 1, ret, 0, buf.length - 1);
        return ret;
    }

    /**
     * The first byte selects the decoder, so the caller must pass at least one byte;
     * getTxtFromStream checks this before calling.
     */
    private static byte[] fromFile(byte[] buf) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SaveApi a = getSaveApi(Mode.forValue(buf[0]));
        if (a == null) return buf;
        return a.fromFile(rmMode(buf));
    }

    /**
     * Any failure, including a missing file, raises alert 1102 and returns null.
     */
    private static String getTxtFromFileName(String fn) {
        try (FileInputStream fileIn = new FileInputStream(fn)) {
            return getTxtFromStream(fileIn);
        } catch (Exception e) {
            Utils.showAlert(1102, e);
            e.printStackTrace();
            return null;
        }
    }

    private static void _log(String txt) {
        Utils.logv("FileRWApi", txt);
    }

    /**
     * Empty content gives null, and so does any decoding error.
     */
    static String getTxtFromStream(InputStream in) {
        try {
            byte[] buf = IOUtils.toByteArray(in);
            if (buf == null || buf.length == 0) return null;
            return new String(fromFile(buf));
        } catch (Exception e) {
            _log(Utils.Exp2Str(1105, e));
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true only when the encoded text was written and renamed to fn, after which sync
     * starts. Because the bytes go to fn.del first, a failed write never touches the existing
     * file.
     */
    static boolean saveTxtToFileName(final String txt, String fn) {
        String fndel = fn + ".del";
        // Records the last step reached (1 open, 2 encode, 3 write, 4 flush and close, 5 done) and
        // is passed to the error log to show where a failure happened.
        int s = 0;
        FileOutputStream fs = null;
        try {
            s = 1;
            fs = new FileOutputStream(fndel);
            s = 2;
            byte[] buf = FileRWApi.toFile(txt);
            s = 3;
            fs.write(buf);
            s = 4;
            fs.flush();
            fs.close();
            s = 5;

            File fd = new File(fndel);
            if (fd.isFile()) {
                // Backup and folder sync start only after the rename succeeds, so they see the new
                // content.
                if (fd.renameTo(new File(fn))) {
                    FileRWApi.changes_saved = true;
                    BackupHndl.startSyncBack("saveTxtToFileNames");
                    // Folder sync runs on its own thread so the save returns without waiting for
                    // it; its errors raise alert 2000.
                    Utils.SaveThread("saveTxtToFileName", new Thread() {
                        public void run() {
                            try {
                                DB.syncSdcardFolders(false);
                            } catch (Exception e) {
                                Utils.showAlert(2000, e);
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    _log("saveTxtToFileName fileName " + fndel + " move failed");
                    return false;
                }
            } else {
                _log("saveTxtToFileName fileName " + fndel + " tmp not founds");
                return false;
            }
            return true;
        } catch (Exception e) {
            _log(Utils.Exp2Str(1106, e, s));
            e.printStackTrace();
            // Closes the stream if the failure came before the close; closeQuietly ignores a null
            // stream.
            IOUtils.closeQuietly(fs);
            return false;
        }
    }


    /**
     * Deflater level 8 with nowrap false writes zlib format with header and checksum, which the
     * Inflater(false) in unzipByteArray expects. finish marks all input as given, the loop drains
     * output in 1000-byte chunks until finished, and end frees the native buffers.
     */
    private static byte[] zipByteArray(byte[] array) throws IOException {
        Deflater deflater = new Deflater(8, false);
        deflater.setInput(array);
        deflater.finish();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            while (!deflater.finished()) {

                byte[] bytes = new byte[1000];
                int w = deflater.deflate(bytes);
                if (w == bytes.length) out.write(bytes);
                else out.write(bytes, 0, w);
            }
            deflater.end();
            return out.toByteArray();
        }
    }

    /**
     * Inflates in 1000-byte chunks until the stream ends. Malformed data is logged with code 1108
     * and rethrown as IOException, and the finally block frees the Inflater in every case.
     */
    private static byte[] unzipByteArray(byte[] array) throws IOException {
        Inflater inflater = new Inflater(false);
        inflater.setInput(array);
        try (ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
            while (!inflater.finished()) {

                byte[] bytes = new byte[1000];
                int w = inflater.inflate(bytes);
                // a truncated stream asks for input that will never come
                if (w == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw new IOException("Truncated zip data.");
                if (w == bytes.length) bout.write(bytes);
                else bout.write(bytes, 0, w);
            }
            return bout.toByteArray();
        } catch (DataFormatException e1) {
            _log(Utils.Exp2Str(1108, e1));
            throw new IOException("Attempting to unzip file that is not zipped.");
        } finally {
            inflater.end();
        }
    }

    /**
     * Codec pair in which fromFile must undo toFile exactly; FileRWApi.toFile checks this on every
     * save.
     */
    interface SaveApi {
        byte[] toFile(byte[] buf) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;


        byte[] fromFile(byte[] buf) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
    }
}
