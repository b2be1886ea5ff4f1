/*
 * Decodes image files at a reduced resolution and writes bitmaps to files in a chosen compression
 * format. compress reads the source with a sample size based on its height, then saves it as JPEG
 * at quality 80. Both saveToFile overloads delete any file already at the target path before
 * writing: one writes at a fixed quality, the other lowers quality step by step until the file
 * fits a size limit.
 */
package com.dalranix.core.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片处理工具类
 */
public class ImageUtils {

    public static boolean compress(String srcPath, String outPath) throws IOException {
        Bitmap bitmap = getCompressImage(srcPath,600);
        saveToFile(outPath, bitmap, 80, Bitmap.CompressFormat.JPEG);
        return true;
    }

    /**
     * 通过压缩的方式, 使得图片适合一定的大小, 按图片高度计算采样率
     */
    private static Bitmap getCompressImage(final String srcPath, final float maxPXL) {
        final BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //只读取图片尺寸，此时把options.inJustDecodeBounds 设为true
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the decode only fills outWidth and outHeight and returns no
        // pixels, so this bitmap result is replaced below.
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

        newOpts.inJustDecodeBounds = false;
        //be=1表示不缩放 
        int be = (int) (newOpts.outHeight / maxPXL);
        // Integer division truncates. A height of 1800 with maxPXL 600 gives 3, while a height of
        // 500 gives 0, which is raised to 1 so the image is read at full size.
        if (be <= 0)
            be = 1;

        newOpts.inSampleSize = be;
        //重新读入图片，注意此时已经把inJustDecodeBounds 设回false了
        bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

        return bitmap;
    }

    /**
     * 将BITMAP以指定的格式输出到文件中
     */
    public static void saveToFile(final String newPath, final Bitmap bitmap, final int quality,
            final Bitmap.CompressFormat format) {
        final File newFile = new File(newPath);
        // The file is deleted first, so a failed write leaves no stale image at this path.
        if (newFile.exists()) {
            newFile.delete();
        }

        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(newPath);
            bitmap.compress(format, quality, outStream);
        } catch (final Exception e) {
            e.printStackTrace();
            // Only the message is kept in the unchecked exception; the finally block still flushes
            // and closes the stream.
            throw new RuntimeException(e.getMessage());
        } finally {
            /// 关闭流
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    /**
     * 按压缩算法对图片进行压缩, 逐步降低质量直到文件大小不大于maxSize
     */
    private static void saveToFile(final String newPath, final Bitmap bitmap,
            final Bitmap.CompressFormat format, final long maxSize) {
        final File newFile = new File(newPath);
        if (newFile.exists())
            newFile.delete();

        OutputStream outStream = null;
        // Starting one above maxSize makes the loop body run at least once.
        long size = maxSize + 1;
        for (int options = 100;
                size > maxSize;
                options -= 5) {
            try {
                // Each pass opens a new FileOutputStream, which truncates the file, so only the
                // last pass's output remains.
                outStream = new FileOutputStream(newPath);
                bitmap.compress(format, options, outStream);
            } catch (final Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            } finally {
                // 关闭流
                if (outStream != null) {
                    try {
                        outStream.flush();
                        outStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            // The length is read after the stream is closed. The loop ends once the file fits or
            // after the pass at quality 35 (100, 95, … 35, at most 14 writes), so the file can
            // still exceed maxSize.
            size = newFile.length();

            // 压缩到极限,无法再缩小了
            if (options <= 35)
                break;
        }
    }
}
