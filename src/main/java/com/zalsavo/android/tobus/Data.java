/*
 * Keeps a bookmark list in memory, where each entry is a two-element array of title and URL, and
 * stores the whole list as one serialized Java object in an app-private file. Edits change mList,
 * and saveData must then be called to persist them. loadData replaces the list from the file.
 */
package com.zalsavo.android.tobus;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

class Data {
    private static final String TAG = "ToBus";
    // 各アイテムは {タイトル, URL}
    private List<String[]> mList = new ArrayList<String[]>();

    // リストにアイテムを追加
    void addData(String title, String url) {
        String[] item = {title, url};
        mList.add(item);
    }

    // リストのアイテムを削除
    void removeData(int pos) {
        mList.remove(pos);
    }

    // リストを取得する
    List<String[]> getList() {
        // The live list is returned, not a copy. After loadData replaces mList, a list fetched
        // earlier no longer matches the stored data.
        return mList;
    }

    // データを保存する
    void saveData(Context context, String filename) {
        // MODE_PRIVATE overwrites any earlier file. Errors are only logged, so a failed save goes
        // unnoticed by the caller.
        try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mList);
            oos.close();
        } catch (Exception e) {
            Log.e(TAG, "Error:" + e.toString());
        }
    }

    /**
     * 保存したデータを読み出す
     * ファイルが存在しない場合はFileNotFoundExceptionを投げる。その他の読み出しエラーはログに出力する
     * @throws FileNotFoundException
     */
    void loadData(Context context, String filename) throws FileNotFoundException {
        try (FileInputStream fis = context.openFileInput(filename)) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            // mList is assigned only after a successful read, so any failure other than a missing
            // file leaves the previous list in place.
            mList = (List<String[]>) ois.readObject();
            ois.close();
        } catch (FileNotFoundException e) {
            // The exception is rethrown so the caller can tell that no file exists yet from a
            // failed read.
            throw e;
        } catch (InvalidClassException e) {
            Log.e(TAG, "Error:" + e.toString());
        } catch (StreamCorruptedException e) {
            Log.e(TAG, "Error:" + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Error:" + e.toString());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Error:" + e.toString());
        }
    }

    // データを削除する
    void deleteData(Context context, String filename) {
        // Only the file is removed; the list in memory is unchanged.
        context.deleteFile(filename);
    }

    // 選択した行を一番上にする。
    void setDataToFirst(int pos) {

        // The entry moves to the top and the others shift down. For example, [A, B, C] with pos 2
        // becomes [C, A, B]. A pos out of range throws IndexOutOfBoundsException.
        String[] tmpArray = mList.get(pos);
        mList.remove(pos);
        mList.add(0, tmpArray);
    }

}
