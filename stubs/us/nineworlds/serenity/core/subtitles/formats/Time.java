/*
 * Stand-in for the subtitle library's Time class (us.nineworlds.serenity.core.subtitles.formats,
 * not served by any registry), with only the members BeMediaPlayer uses: a caption's start or end.
 */
package us.nineworlds.serenity.core.subtitles.formats;

public class Time {
	private final int milliseconds;

	public Time(int milliseconds) {
		this.milliseconds = milliseconds;
	}

	public int getMilliseconds() {
		return milliseconds;
	}
}
