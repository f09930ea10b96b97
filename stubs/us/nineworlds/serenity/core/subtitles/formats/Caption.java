/*
 * Stand-in for the subtitle library's Caption class (us.nineworlds.serenity.core.subtitles.formats,
 * not served by any registry), with only the members BeMediaPlayer uses.
 */
package us.nineworlds.serenity.core.subtitles.formats;

public class Caption {
	public Time start;
	public Time end;
	/** The caption's text as HTML, its lines joined with {@code <br />}. */
	public String content = "";
}
