// Stand-in for the TR OCR engine (a native engine, not rebuilt). Set-up succeeds, an image can be
// loaded and saved, and recognition finds nothing: TR_RECOCR fails and every field is empty.
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.Serializable;

public class TRECAPIImpl implements Serializable {

	private transient Bitmap image;

	public TStatus TR_StartUP(Context context) {
		GlobalData.saveRootPath = context.getFilesDir().getAbsolutePath() + "/trocr/";
		GlobalData.saveLogPath = GlobalData.saveRootPath + "log/";
		GlobalData.saveImgPath = GlobalData.saveRootPath + "img/";
		return TStatus.TR_OK;
	}

	public TStatus TR_SetLOGPath(String path) {
		return TStatus.TR_OK;
	}

	public TStatus TR_SetSupportEngine(TengineID engine) {
		return TStatus.TR_OK;
	}

	public TStatus TR_SetParam(TParam param, int value) {
		return TStatus.TR_OK;
	}

	public TStatus TR_LoadMemBitMap(Bitmap bitmap) {
		image = bitmap;
		return bitmap == null ? TStatus.TR_FAIL : TStatus.TR_OK;
	}

	/** Writes the loaded image as a JPEG; without one it fails. */
	public TStatus TR_SaveImage(String path) {
		if (image == null) {
			return TStatus.TR_FAIL;
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				image.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return TStatus.TR_OK;
		} catch (Exception e) {
			return TStatus.TR_FAIL;
		}
	}

	public TStatus TR_RECOCR() {
		return TStatus.TR_FAIL;
	}

	public TStatus TR_FreeImage() {
		image = null;
		return TStatus.TR_OK;
	}

	public String TR_GetOCRFieldStringBuf(TFieldID field) {
		return "";
	}
}
