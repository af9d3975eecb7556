/*
 * Opens the game's files for the audio players: storage type 0 is the app's bundled assets, any
 * other type the app's own files directory.
 */
package com.velsavio.filesystem;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.velsavio.framework.Velsavio;

import java.io.File;
import java.io.IOException;

public class FileManager
{
	public static final int STORAGE_ASSETS = 0;

	/** Throws when the file is missing or cannot be opened. */
	public static AssetFileDescriptor getAssetFileDescriptor(int storageType, String path) throws IOException
	{
		Context context = Velsavio.getActivity();
		if (storageType == STORAGE_ASSETS)
		{
			return context.getAssets().openFd(path);
		}
		File file = new File(context.getFilesDir(), path);
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
	}
}
