/*
 * Stand-in for the subtitle library's FormatSRT class (us.nineworlds.serenity.core.subtitles.formats,
 * not served by any registry), with only the members BeMediaPlayer uses: an SRT parser.
 */
package us.nineworlds.serenity.core.subtitles.formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatSRT {
	private static final Pattern TIMING = Pattern.compile(
		"\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d\\d\\d)\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d\\d\\d).*");

	/**
	 * Reads SRT blocks (an optional number line, a "00:00:01,000 --> 00:00:02,500" line, the text
	 * lines) separated by blank lines. A block without a timing line is skipped with a line in
	 * warnings. The stream is read as UTF-8 and closed.
	 */
	public TimedTextObject parseFile(String fileName, InputStream is) throws IOException {
		TimedTextObject tto = new TimedTextObject();
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		try {
			List<String> block = new ArrayList<>();
			int lineNo = 0, blockLine = 0;
			String line;
			do {
				line = br.readLine();
				lineNo++;
				if (lineNo == 1 && line != null && line.startsWith("\uFEFF"))
					line = line.substring(1);
				if (line != null && line.trim().length() > 0) {
					if (block.isEmpty())
						blockLine = lineNo;
					block.add(line);
				} else if (!block.isEmpty()) {
					addCaption(tto, block, fileName + ":" + blockLine);
					block.clear();
				}
			} while (line != null);
		} finally {
			br.close();
		}
		return tto;
	}

	private void addCaption(TimedTextObject tto, List<String> block, String where) {
		int i = block.get(0).trim().matches("\\d+") ? 1 : 0;
		Matcher m = i < block.size() ? TIMING.matcher(block.get(i)) : null;
		if (m == null || !m.matches()) {
			tto.warnings += where + ": block without a timing line skipped\n";
			return;
		}
		Caption caption = new Caption();
		caption.start = new Time(toMs(m, 1));
		caption.end = new Time(toMs(m, 5));
		StringBuilder text = new StringBuilder();
		for (String line : block.subList(i + 1, block.size()))
			text.append(text.length() > 0 ? "<br />" : "").append(line);
		caption.content = text.toString();
		// Captions starting at the same time are kept in file order one ms apart.
		int key = caption.start.getMilliseconds();
		while (tto.captions.containsKey(key))
			key++;
		tto.captions.put(key, caption);
	}

	private static int toMs(Matcher m, int group) {
		return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
			+ Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
	}
}
