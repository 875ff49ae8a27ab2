/*
 * Holds an archive's name, comment and main-header flags, and renders the flags either as a
 * compact token string or as localized HTML. comment is stored, but neither rendering method reads
 * it.
 */
package com.seldarex.unrar;

import android.content.Context;

public class RarFileInfo {

	String fileName;
	int    flags;
	String comment;

	public RarFileInfo( String fileName, String comment, int flags ) {
		this.fileName = fileName;
		this.comment = comment;
		this.flags = flags;
	}

	/**
	 * When MHD_PASSWORD is set, the result is just "HEnc" and no other flag is shown. Otherwise it
	 * joins four tokens with '|', e.g. with only MHD_SOLID set it gives "S|NAL|NRR|NAV".
	 */
	public String getSimpleString() {
		String info = "";

		if( (flags & Constants.MHD_PASSWORD) == Constants.MHD_PASSWORD ) {
			info += "HEnc";
		} else {
			if ((flags & Constants.MHD_SOLID) == Constants.MHD_SOLID) {
				info += "S";
			} else {
				info += "NS";
			}

			if ((flags & Constants.MHD_LOCK) == Constants.MHD_LOCK) {
				info += "|AL";
			} else {
				info += "|NAL";
			}

			if ((flags & Constants.MHD_PROTECT) == Constants.MHD_PROTECT) {
				info += "|RR";
			} else {
				info += "|NRR";
			}

			if ((flags & Constants.MHD_AV) == Constants.MHD_AV) {
				info += "|AV";
			} else {
				info += "|NAV";
			}
		}
		return info;
	}

	/**
	 * Builds HTML with bold labels and <br> separators, starting with the file name. As in
	 * getSimpleString(), an encrypted header replaces the other four lines with a single notice.
	 */
	public String getString(Context context) {
		String info = "<b>" + context.getString(R.string.rar_info_filename) + "</b>" + fileName + "<br>";

		if( (flags & Constants.MHD_PASSWORD) == Constants.MHD_PASSWORD ) {
			info += context.getString(R.string.rar_info_header_encrypted) + "<br>";
		} else {
			if ((flags & Constants.MHD_SOLID) == Constants.MHD_SOLID) {
				info += "<b>" + context.getString(R.string.rar_info_type_solid) + "</b><br>";
			} else {
				info += "<b>" + context.getString(R.string.rar_info_type_normal) + "</b><br>";
			}

			if ((flags & Constants.MHD_LOCK) == Constants.MHD_LOCK) {
				info += "<b>" + context.getString(R.string.rar_info_lock) + "</b> " + context.getString(R.string.rar_info_present) + "<br>";
			} else {
				info += "<b>" + context.getString(R.string.rar_info_lock) + "</b> " + context.getString(R.string.rar_info_absent) + "<br>";
			}

			if ((flags & Constants.MHD_PROTECT) == Constants.MHD_PROTECT) {
				info += "<b>" + context.getString(R.string.rar_info_recovery) + "</b> " + context.getString(R.string.rar_info_present) + "<br>";
			} else {
				info += "<b>" + context.getString(R.string.rar_info_recovery) + "</b> " + context.getString(R.string.rar_info_absent) + "<br>";
			}

			if ((flags & Constants.MHD_AV) == Constants.MHD_AV) {
				info += "<b>" + context.getString(R.string.rar_info_verify) + "</b> " + context.getString(R.string.rar_info_present) + "<br>";
			} else {
				info += "<b>" + context.getString(R.string.rar_info_verify) + "</b> " + context.getString(R.string.rar_info_absent);
			}
		}

		return info;
	}

}
