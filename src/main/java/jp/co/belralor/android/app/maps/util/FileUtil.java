/*
 * Checks whether external storage is mounted, and reads or writes a whole file as text. The
 * charset defaults to UTF-8 when the caller gives none. Failures are printed and turned into null
 * from the readers or false from the writers, so callers never see an exception. Every stream
 * opened is closed in a finally block, outermost wrapper first.
 */
package jp.co.belralor.android.app.maps.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * ファイル関連のユーティリティークラス。
 */
public class FileUtil {

    /**
     * Used by the readFrom and writeTo overloads that take no charset.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * 外部ストレージから読み出し可かどうかを確認する。
     *
     * @return 読みだし可の場合はtrue、読み出し不可の場合はfalseを返す。
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Reading is allowed on read-only media as well, while isExternalStorageWritable accepts
        // only MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * 外部ストレージに書き込み可かどうかを確認する。
     *
     * @return 書き込み可ならtrue、不可ならfalseを返す。
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * ファイルからデータを取得する。
     *
     * @param file 読み込むファイル
     * @return 読み込んだ情報。失敗時はnullを返す。
     */
    public static String readFrom(File file) {
        return readFrom(file, DEFAULT_CHARSET);
    }

    /**
     * ファイルからデータを取得する。
     *
     * @param file 読み込むファイル
     * @param charset 読み込む際の文字コード
     * @return 読み込んだ情報。失敗時はnullを返す。
     */
    public static String readFrom(File file, String charset) {
        InputStream    inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            // A missing path or a directory returns null without opening anything. An existing
            // empty file returns "" instead.
            if (!file.exists() || !file.isFile()) {
                return null;
            }
            inputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(inputStream, charset);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();
            // The file is read in 1024-char chunks. For example, 2500 chars take reads of 1024,
            // 1024 and 452, and the next read returns -1.
            char buf[] = new char[1024];
            while(true) {
                int read = bufferedReader.read(buf);
                // read() returns -1 at end of stream. Zero is treated as the end as well.
                if (read <= 0) {
                    break;
                }
                builder.append(buf, 0, read);
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing the reader also closes the streams it wraps, so the next two close calls act
            // on streams that are already closed.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ファイルへデータを保存する。
     *
     * @param file 書き込むファイル
     * @param data 書き込むデータ
     * @param append ファイルの末尾に追記する場合はtrue
     * @return 保存に成功した場合はtrueを、失敗した場合はfalseを返す。
     */
    public static boolean writeTo(File file, String data, boolean append) {
        return writeTo(file, data, append, DEFAULT_CHARSET);
    }

    /**
     * ファイルへデータを保存する。
     *
     * @param file 書き込むファイル
     * @param data 書き込むデータ
     * @param append ファイルの末尾に追記する場合はtrue
     * @param charset 書き込む際の文字コード
     * @return 保存に成功した場合はtrueを、失敗した場合はfalseを返す。
     */
    public static boolean writeTo(File file, String data, boolean append, String charset) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            // A bare file name has no parent, so nothing is created and the file is opened
            // relative to the working directory.
            File saveDir = file.getParentFile();
            if (saveDir != null &&
                    !saveDir.isDirectory() &&
                    !saveDir.mkdirs()) {
                // Thrown into the catch below, which reports the failure as false.
                throw new Exception("Failed to make directories. [" + file.getPath() + "]");
            }
            // With append false, an existing file is truncated at this point, before any data is
            // written.
            fos = new FileOutputStream(file, append);
            osw = new OutputStreamWriter(fos, charset);
            bw = new BufferedWriter(osw);
            // A null data throws here and returns false, but only after the file has already been
            // created or truncated.
            bw.write(data);
            // Flushing inside the try means write errors are reported as false. Errors raised
            // later by close are only printed.
            bw.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Each close has its own try, so a failure closing one stream does not skip the
            // others.
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (osw != null) {
                    osw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
