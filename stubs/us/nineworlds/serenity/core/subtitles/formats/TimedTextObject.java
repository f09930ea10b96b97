/*
 * Stand-in for the subtitle library's TimedTextObject class (us.nineworlds.serenity.core.subtitles.formats,
 * not served by any registry), with only the members BeMediaPlayer uses.
 */
package us.nineworlds.serenity.core.subtitles.formats;

import java.util.TreeMap;

public class TimedTextObject {
	/** The captions keyed by start time in ms, so values() gives them in time order. */
	public TreeMap<Integer, Caption> captions = new TreeMap<>();
	/** One line for each part of the file that was skipped. */
	public String warnings = "";
}
