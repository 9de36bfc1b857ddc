package com.brirara.internal.props;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 离线包工具
 */
public class PropsTools {

    public interface ZipCallBack {
        void Onsuccess(String message);

        void Onfaild(String message);
    }

    /**
     * 解压zip流到目录 folder
     */
    public static void Unzip(InputStream in, String folder, ZipCallBack callBack) {
        ZipInputStream zin = new ZipInputStream(in);
        try {
            File root = new File(folder);
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                    }
                } finally {
                    fos.close();
                }
            }
            zin.close();
            callBack.Onsuccess(folder);
        } catch (IOException e) {
            callBack.Onfaild("解压失败 " + e.getMessage());
        }
    }
}
