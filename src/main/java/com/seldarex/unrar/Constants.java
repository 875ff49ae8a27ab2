package com.seldarex.unrar;

public class Constants {
	/**
	 * Key strings shared between components; sender and reader must use the same constant.
	 */
	public static final String file_name = "file_name";
	public static final String extra_comment = "extra_comment";
	public static final String selected_files = "selected_files";
	/**
	 * Single-bit flags, tested as (flags & X) != 0.
	 */
	public static final int LHD_SPLIT_BEFORE=0x01 ;/* 0x01 - file continued from previous volume     */
	public static final int LHD_SPLIT_AFTER =0x02 ;/* 0x02 - file continued on next volume          */
	public static final int LHD_PASSWORD    =0x04 ;/* 0x04 - file encrypted with password           */
	public static final int LHD_COMMENT     =0x08 ;/* 0x08 - file comment present                   */
	public static final int LHD_SOLID	    =0x10 ;/* 0x10 - solid attribute (always set in v3.0)   */

	/**
	 * Window size is a 3-bit field in bits 5 to 7. Compare (flags & LHD_WINDOWMASK) with an
	 * LHD_WINDOW value rather than testing bits. Example: 0x00a0 gives LHD_WINDOW2048. The
	 * all-ones value 0x00e0 is LHD_DIRECTORY, not a window size.
	 */
	public static final int LHD_WINDOWMASK  =0x00e0;
	public static final int LHD_DIRECTORY   =0x00e0;
	public static final int LHD_WINDOW64    =0x0000;
	public static final int LHD_WINDOW128   =0x0020;
	public static final int LHD_WINDOW256   =0x0040;
	public static final int LHD_WINDOW512   =0x0060;
	public static final int LHD_WINDOW1024  =0x0080;
	public static final int LHD_WINDOW2048  =0x00a0;
	public static final int LHD_WINDOW4096  =0x00c0;
	
	public static final int LHD_LARGE       =0x0100;/* 0x0100 - G LHD_LARGE file. HighPackSize and
                                     HighUnpSize fields are present.               */
	public static final int LHD_UNICODE     =0x0200;/* 0x0200 - H file name contains Unicode part   */
	public static final int LHD_SALT        =0x0400;/* 0x0400 - H LHD_SALT present                      */
	public static final int LHD_VERSION     =0x0800;/* 0x0800 - I file versioning is used            */
	public static final int LHD_EXTTIME     =0x1000;/* 0x1000 - J extra time remainder present       */
	public static final int LHD_EXTAREA     =0x2000;/* 0x2000 - K extra area present                 */
	public static final int SKIP_IF_UNKNOWN      =0x4000;/* 0x4000 - skip file if unknown type         */
	public static final int LONG_BLOCK           =0x8000;/* 0x8000 - long block - full               */
	
	public static final int MHD_VOLUME		=0x0001;/* 0x0001 - is volume                            */
	public static final int MHD_COMMENT		=0x0002;/* 0x0002 - old style main head comment          */
	public static final int MHD_LOCK		=0x0004;/* 0x0004 - volume is locked (do not modify)     */
	public static final int MHD_SOLID		=0x0008;/* 0x0008 - is solid volume                      */
	/**
	 * MHD_PACK_COMMENT and MHD_NEWNUMBERING share bit 0x0010; the bit alone does not say which one
	 * is meant.
	 */
	public static final int MHD_PACK_COMMENT=0x0010;/* 0x0010 - G old style comment embedded into RAR */
	public static final int MHD_NEWNUMBERING=0x0010;/* 0x0010 - (depricated) new numbering used       */
	public static final int MHD_AV		=0x0020;/* 0x0020 - authenticity verification present    */
	public static final int MHD_PROTECT		=0x0040;/* 0x0040 - contains recovery record             */
	public static final int MHD_PASSWORD	=0x0080;/* 0x0080 - password is needed to extract        */
	public static final int MHD_FIRSTVOLUME	=0x0100;/* 0x0100 - H first volume                       */
	public static final int MHD_ENCRYPTVER	=0x0200;/* 0x0200 - I RAR is encrypted at HighVersion    */

	/**
	 * Flags of the end-of-archive header.
	 */
	public static final int EARC_NEXT_VOLUME=0x0001;/* not last volume */
	public static final int EARC_DATACRC    =0x0002;/* store CRC of RAR archive (now used only in volumes)*/
	public static final int EARC_REVSPACE   =0x0004;/* reserve space for end of REV file 7 byte record    */
	public static final int EARC_VOLNUMBER  =0x0008;/* store a number of current volume                   */
	
	/**
	 * These bits overlap LHD values with other meanings; for example, 0x0020 is also
	 * LHD_WINDOW128. Use each set only with its own header's flags.
	 */
	public static final int RHDF_DIRECTORY  =0x0020;/* 0x0020 - directory                            */
	public static final int RHDF_ENCRYPTED  =0x0004;/* 0x0004 - file encrypted with password         */
	public static final int RHDF_SPLITBEFORE =0x0001;/* 0x0001 - file continued from previous volume  */
	public static final int RHDF_SPLITAFTER  =0x0002;/* 0x0002 - file continued on next volume        */
	public static final int RHDF_SOLID       =0x0010;/* 0x0010 - file is solid                        */
}
