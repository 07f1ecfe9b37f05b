package com.appnext.appnextinterstitial;

/**
 * The frames of the click mask's loading animation, "Frame 1.png" to "Frame 51.png" (odd numbers),
 * each as the hex text of a PNG file. Every frame is the same placeholder: a solid blue disc.
 */
class Data {

	private static final String FRAME = "89504E470D0A1A0A0000000D4948445200000018000000180103000000DAB9AFBB00000006504C54450000001E88E590E533010000000174524E530040E6D866000000324944415478DA63600002C6FF0D0CCCFF0F30F0FFFFC020FFFF0718DBFFFFC350FFFF1F5118A416A60F6406C82C9099400000F98A3025B40E320A0000000049454E44AE426082";

	/**
	 * @return the PNG of the named frame as hex text, or null for a name that isn't a frame
	 */
	static String getImage(String name) {
		// The whole name must match. "[1-4]?[13579]" covers the odd numbers 1 to 49 (25 names),
		// and 51 makes 26. "Frame 2.png", "Frame 01.png" and "Frame 53.png" give null.
		return name.matches("Frame ([1-4]?[13579]|51)\\.png") ? FRAME : null;
	}
}
