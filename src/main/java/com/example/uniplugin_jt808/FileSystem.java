/*
 * Builds and manages a folder tree under the public Documents directory: a root folder holding
 * "videos" and "file" subfolders. It writes raw bytes, GBK text or default-charset text there,
 * reads config files picked through the system picker, and remuxes H.264 recordings to MP4 with
 * FFmpegKit. Caller-supplied folder and file names are resolved by getDirPath or getDirVideoPath,
 * which throw if the canonical result leaves the root; writeFile, writeGBKFile and deleteFile all
 * go through getDirPath. The writers call createDir first, so the folders exist before a stream is
 * opened. On Android 10 and below, a granted read permission leads through
 * onRequestPermissionsResult to a MediaStore lookup of the config file.
 */
package com.example.uniplugin_jt808;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileSystem extends AppCompatActivity {
    /**
     * deleteFile compares fileDir against these two public, mutable names, so changing them
     * changes which subfolders may be deleted from.
     */
    public String NEW_DIR_FILE_NAME = "file";
    public String NEW_DIR_VIDEO_NAME = "videos";
    /**
     * Set in onCreate and overwritten by checkPermissions; only the pre-Android-10 branch of
     * checkPermissions reads it.
     */
    private Context context;
    private static final String TAG = "FileSystem";
    /**
     * Code 1 is used by requestPermissions, 100 by checkAndRequestPermissions, and 101 for the
     * all-files settings screen; onRequestPermissionsResult acts only on 100.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int REQUEST_CODE_PERMISSION = 100;
    private static final int REQUEST_CODE_MANAGE_STORAGE = 101;

    private static final String NEW_DIR_NAME = "SimbaVMS";
    /**
     * readSAFFile reports this fixed name as fileName whatever document was actually picked.
     */
    final String FILE_NAME = "UserCfg.ini";
    final String FILE_NAME2 = "UserCfg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取 Context
        context = this;
    }

    // 获取当前时间
    public String getNowDate() {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe;
        // underscores between fields keep the result usable in file names, in the default locale
        // and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date        curDate = new Date(System.currentTimeMillis());//获取当前时间
        String      str = sdf.format(curDate);
        return str;
    }

    /***检查权限***/
    private void checkAndRequestPermissions() {
        // On Android 11+, access is granted on a system settings screen started for result with
        // code 101; queryAndReadFile runs straight away only when access is already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 需要 MANAGE_ALL_FILES_ACCESS_PERMISSION
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, REQUEST_CODE_MANAGE_STORAGE);
            } else {
                queryAndReadFile();
            }
        } else {
            // Android 10 及以下版本
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The user's answer arrives in onRequestPermissionsResult under code 100, which
                // then runs queryAndReadFile or shows a toast.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSION);
            } else {
                queryAndReadFile();
            }
        }
    }


    /***检查权限***/
    public boolean checkPermissions(Context con) {
        // Stores the caller's context so the pre-Android-10 check runs against it rather than this
        // activity.
        this.context = con;
        // Android 11+ returns whether primary external storage is emulated, Android 10 always
        // returns true, and older versions return whether WRITE_EXTERNAL_STORAGE is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 对于 Android 11+，此处可根据需要进行特定的检查
            return Environment.isExternalStorageEmulated();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 对于 Android 10 (Q)，使用分区存储
            return true; // 分区存储中不需要动态权限请求
        } else {
            // 对于 Android 10 之前的版本
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /***申请权限***/
    public void requestPermissions() {
        // Below Android 10 this asks for write access and on Android 10 for read access; on
        // Android 11+ nothing is requested. Both requests use code 1, which the result handler
        // below ignores.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // grantResults can be empty when the request is interrupted, so the length check
            // avoids an index error and falls through to the denial toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                queryAndReadFile();
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /***创建文件夹***/
    public void createDir() {
        // writeDir creates a child only if its parent exists, so the root must be made before its
        // two subfolders; if Documents is missing, nothing is created.
        File        sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        writeDir(sdCard, "SimbaVMS");
        File newFile = new File(sdCard, "SimbaVMS");
        writeDir(newFile, NEW_DIR_VIDEO_NAME);
        writeDir(newFile, NEW_DIR_FILE_NAME);
    }

    /**
     * Creates at most one level with mkdir and ignores its result, so a missing parent or failed
     * creation passes silently.
     */
    public void writeDir(File file, String dirName) {
        if(file.exists()) {
            File newFile = new File(file, dirName);
            if(!newFile.exists()) {
                newFile.mkdir();
            }
        }
    }

    /***获取 videos 文件夹的路径***/
    public File getDirVideoPath(String fileDir) {
        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File fileSD = new File(sdCard, "SimbaVMS");
        File newFile = new File(fileSD, fileDir);
        // A fileDir such as "../Download" resolves outside the root and is rejected; "." passes
        // because it equals the root itself.
        if(!isInsideDir(fileSD, newFile)) {
            throw new IllegalArgumentException("Invalid directory: " + fileDir);
        }
        return newFile;
    }

    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The added separator stops a sibling from passing a plain prefix test: with base
            // /x/root, the file /x/root2/a starts with "/x/root" but not "/x/root/".
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch(IOException e) {
            // If the canonical path cannot be resolved, the path counts as outside, so callers
            // throw instead of using it.
            return false;
        }
    }
    /***获取filePath***/
    public File getDirPath(String fileName, String fileDir) {
        // 获取外部存储的公共 Documents 目录
        File        sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File        fileSD = new File(sdCard, "SimbaVMS");
        // 1.判断file文件夹
        File newFile = new File(fileSD, fileDir);
        //2.判断文件名
        File file = new File(newFile, fileName);
        // Both levels are checked: fileDir "file" with fileName "../../a" resolves above the root
        // and throws, even though the folder part alone is inside.
        if(!isInsideDir(fileSD, file) || !isInsideDir(fileSD, newFile)) {
            throw new IllegalArgumentException("Invalid path: " + fileDir + "/" + fileName);
        }

        return file;
    }

    /***写入bin文件***/
    public double writeByteFilePath(File file, byte[] fileContent, Boolean isWrite) {

        try {
            // true appends and false truncates; a null Boolean would throw NullPointerException
            // when unboxed.
            try (FileOutputStream fos = new FileOutputStream(file, isWrite); // 第二个参数 true 表示追加内容
                 BufferedOutputStream bos = new BufferedOutputStream(fos, 0x8000)) { // 32KB 缓冲区大小
                bos.write(fileContent); // byte[]
                bos.flush(); // 刷新缓冲区并写入文件
            }
        } catch (IOException e) {
            Log.e(TAG, "write file error ->" + e);
            e.printStackTrace();
            // -1 is also what getFileSize returns for a missing file.
            return -1;
        }
        // In append mode this is the whole file's length, not the bytes written: 100 existing
        // bytes plus 20 appended returns 120.
        return getFileSize(file);
    }

    /***获取file大小***/
    public double getFileSize(File file) {
        // Returns -1 for null, a missing path or a directory; otherwise the length in bytes as a
        // double.
        if(file != null && file.exists()) {
            if(file.isFile()) {
                return file.length();
            }
        }
        return -1;
    }

    /***写入gbk文件***/
    public File writeGBKFile(String fileName, String fileContent, String fileDir, Boolean isWrite, int fileNumber) {
        // The folders must exist before getDirPath's file is opened; an IllegalArgumentException
        // from getDirPath is not caught here and reaches the caller.
        createDir();

        // 1.判断file文件夹
        File file = getDirPath(fileName, fileDir);

        // 2. 创建FileOutputStream，第二个参数 true 表示追加内容
        try(FileOutputStream fos = new FileOutputStream(file, isWrite)) {
            // 3.写入内容
            fos.write(fileContent.getBytes("GBK"));
            // On an encoding or I/O error the File is still returned, so the return value alone
            // does not show whether the write succeeded.
            fos.flush();
        }
        catch(UnsupportedEncodingException e) {
            Log.e(TAG, "不支持GBK编码格式", e);
            e.printStackTrace();
        }
        catch(IOException e) {
            Log.e(TAG, "write file error ->" + e);
            e.printStackTrace();
        }
        return file;
    }

    public File writeFile(String fileName, String fileContent, String fileDir, Boolean isWrite, int fileNumber) {
        // Uses the platform default charset, unlike writeGBKFile; the same
        // createDir-then-getDirPath order applies.
        createDir();

        // 1.判断file文件夹
        File file = getDirPath(fileName, fileDir);

        // 2.写入内容
        try (FileOutputStream fos = new FileOutputStream(file, isWrite)) { // 第二个参数 true 表示追加内容
            fos.write(fileContent.getBytes());
            fos.flush(); // 刷新缓冲区并写入文件
        }
        catch(IOException e) {
            Log.e(TAG, "write file error ->" + e);
            e.printStackTrace();

            // 文件已存在却写入失败时改用下一个编号的文件名重试，返回重试写入的文件
            if(fileContent.length() != 0 && file.exists()) {
                // The retry name ignores fileName: fileNumber 0 retries as "UserCfg_1.ini", and a
                // further failure as "UserCfg_2.ini". Retrying recurses while the content is
                // non-empty and the failed file exists.
                String newFileName = "UserCfg_" + (fileNumber + 1) + ".ini";
                return writeFile(newFileName, fileContent, fileDir, isWrite, fileNumber + 1);
            }
        }

        return file;
    }

    /***读.ini文件***/
    public JSONObject readSAFFile(Activity activity, Intent data) {
        JSONObject          result = new JSONObject();
        // A null data Intent or a missing data URI throws NullPointerException here or on the next
        // line.
        Uri                 uri = data.getData();
        Log.e(TAG, "onActivityResult ->" + uri);
        String              uris = uri.toString();

        boolean isINI = uris.contains(".ini"), isH4 = uris.contains(".h4");
        boolean isFileDir = uris.contains("file");

        if(isINI || isH4 || isFileDir){

            try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                // 配置文件为GBK编码（与 writeGBKFile、0x8F07 一致）
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "GBK"));
                // UserCfg.ini==>fileContent
                StringBuilder fileContent = new StringBuilder();
                String line;
                while((line = reader.readLine()) != null) {
                    // Each line gets "\n", so CRLF endings become LF and a file without a trailing
                    // newline gains one.
                    fileContent.append(line).append("\n"); // 添加换行符，如果需要保留原始格式的话
                }

                // 现在 fileContent 包含文件的所有内容
                Log.d("FileContent", fileContent.toString());

                // 202 marks a successful read; 400 marks a rejected URI or a read error, and then
                // only code and an empty content are set.
                result.put("code", 202);
                result.put("fileName", FILE_NAME);
                result.put("content", fileContent.toString());
                // The Uri object itself is stored, not its string form.
                result.put("uri", uri);
            }
             catch(IOException e) {
                // 处理错误
                Log.e("FileError", "Failed to read file", e);
                result.put("code", 400);
                result.put("content", "");
                e.printStackTrace();
            }
        }
        else {
            result.put("code", 400);
            result.put("content", "");
        }

        return result;
    }

    /***保存数据***/
    private File saveStringToFile(String content, String fileName) {
        // 获取存储目录
        File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // The app-specific directory needs no storage permission but is null when external storage
        // is unavailable; an existing file with the name is overwritten.
        if(externalFilesDir != null) {
            // 创建文件路径
            File file = new File(externalFilesDir, fileName);
            try(FileWriter writer = new FileWriter(file)) {
                // 写入内容
                writer.write(content);
                writer.flush();
                return file; // 返回文件路径
            }
            catch(IOException e) {
                e.printStackTrace(); // 处理异常
            }
        }
        return null; // 失败时返回null
    }

    /***读取文件***/
    private void queryAndReadFile() {
        // 设置查询文件的 URI
        Uri filesUri = MediaStore.Files.getContentUri("external");

        // 获取路径
        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH
        };

        // 设置查询语句
        String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " = ? AND " +
                            MediaStore.Files.FileColumns.RELATIVE_PATH + " = ?";
        // The match is exact on both name and relative path, and the relative path includes the
        // trailing slash.
        String[] selectionArgs = new String[] {
                 "UserCfg.ini", "Documents/SimbaVMS/file/"
        };

        try (Cursor cursor = getContentResolver().query(
            filesUri,
            projection,
            selection,
            selectionArgs,
            null))
        {

            // Only the first matching row is used if several exist.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH));

                Log.d("FileInfo", "ID: " + id + ", Name: " + name + ", Path: " + path);

                // 构建文件的完整 Uri
                Uri fileUri = ContentUris.withAppendedId(filesUri, id);

                // 读取文件内容
                readFileContent(fileUri);
            } else {
                Log.e("FileInfo", "File not found or permission denied");
                Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("FileInfo", "Error: " + e.getMessage());
            Toast.makeText(this, "Error reading file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes with the platform default charset rather than GBK, and only logs the content and
     * shows a toast; nothing is returned.
     */
    private void readFileContent(Uri fileUri) {
        try (InputStream inputStream = getContentResolver().openInputStream(fileUri);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            String fileContent = stringBuilder.toString();
            Log.d("FileContent", fileContent);
            Toast.makeText(this, "File read successfully", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e("FileContent", "Error reading file: " + e.getMessage());
            Toast.makeText(this, "Failed to read file", Toast.LENGTH_SHORT).show();
        }
    }

    /***删除文件***/
    public boolean deleteFile(String fileName, String fileDir) {
        // Deletion is limited to the two named subfolders; getDirPath still throws for a fileName
        // that escapes the root.
        if(NEW_DIR_FILE_NAME.equals(fileDir) || NEW_DIR_VIDEO_NAME.equals(fileDir)) {
            File file = getDirPath(fileName, fileDir);
            if(file.exists()){
                return file.delete();
            }
            return false;
        }
        return false;
    }

    /***选取SAF***/
    public void getSAFFile(Activity activity, int requestCode) {
        try {
            Log.e(TAG, "正确");
            // Opens the system picker for any openable document; the picked URI comes back in the
            // returned Intent's data, which is what readSAFFile reads.
            Intent      intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, requestCode);
        } catch(ActivityNotFoundException e) {
            Log.e(TAG, "错误");
            // The fallback opens a viewer on the storage root without expecting a result, so
            // requestCode goes unused on this path.
            Intent      intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            activity.startActivity(intent);
        }
    }

    /***分享文件***/
    public void shareFile(Activity activity, Context context) {
    }

    /*** h264转mp4**/
    public void h264DataToMp4(File file, String mp4File) {
        if(file.exists()) {
            Log.d(TAG, "H.264 文件存在，开始转换");
            // "-c:v copy" remuxes the H.264 stream into MP4 without re-encoding.
            String command = "-i " + file.getAbsolutePath() + " -c:v copy " + mp4File;

            // 异步执行命令
            Log.d(TAG, "FFmpeg 异步转换已启动" + command);
            try {
                // executeAsync returns at once and the callback runs later; the source file is
                // deleted only after a successful conversion and kept on failure.
                FFmpegKit.executeAsync(command, session -> {
                    if(ReturnCode.isSuccess(session.getReturnCode())) {
                        Log.e(TAG, "H.264 转换为 MP4 成功，文件路径: " + mp4File);
                        // 删除临时文件
                        if(file.exists()) {
                            boolean deleted = file.delete();
                            if(deleted) {
                                Log.d(TAG, "成功删除临时文件: " + file.getName());
                            } else {
                                Log.w(TAG, "无法删除临时文件: " + file.getName());
                            }
                        }
                    } else {
                        Log.e(TAG, "H.264 转换为 MP4 失败: " + session.getFailStackTrace());
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "执行 FFmpeg 命令时出现异常: " + e.getMessage());
            }
            // Logged as soon as the job is scheduled, before the conversion has finished.
            Log.d(TAG, "FFmpeg 异步转换已启动");
        } else {
            Log.e(TAG, "H.264 文件不存在，无法进行转换");
        }
    }
}
