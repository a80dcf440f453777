/*
 * Dialog that shows a download address as a QR code: its initDialogContent override sets the
 * title, inflates the layout and, when the address is usable, encodes it into a 150×150 bitmap for
 * the image view.
 */
package com.qihoo360.groupshare.sharenearby;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.utils.Utils;
import com.qihoo360.groupshare.widget.BaseDialog;

/**
 * 二维码显示
 *
 */
public class QRCodeDialog extends BaseDialog {

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final String mDownloadUrl;
	private ImageView mQRImageView;
	
	public QRCodeDialog(Context context, String downloadUrl) {
		super(context);
		mContext = context;
		mDownloadUrl = downloadUrl;
		mInflater = LayoutInflater.from(context);
	}

	@Override
    protected void initDialogContent() {
    	setTitle(R.string.qihoo_fc_invite_qrcode);
    	View content = mInflater.inflate(R.layout.qihoo_fc_invite_dialog, null);
    	setContent(content);

		mQRImageView = (ImageView) content.findViewById(R.id.qihoo_fc_qrcode_imageview);
		setDismissOnclick(true);
		
		// No code is drawn when the address is null or equals this one fixed string. Encoding
		// failures are swallowed and leave the image empty.
		if(mDownloadUrl != null && !mDownloadUrl.equals("share.example/f")) {
			try {
				Bitmap baoheBarCode = Utils.Create2DCode(mContext, mDownloadUrl, 150, 150);
				if (baoheBarCode != null) {
					mQRImageView.setImageBitmap(baoheBarCode);
				}
	        } catch (Exception e) {}
		}
    }
}
