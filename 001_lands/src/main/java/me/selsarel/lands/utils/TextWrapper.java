package me.selsarel.lands.utils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public class TextWrapper {

    public static String pluralSuffix = "plu";

    /**
     * Lines within maxCharCount stay unchanged. Longer lines are split at spaces, and each word
     * keeps a trailing space. A line is cut only after it passes the limit, so lines may run one
     * word over. With max 10, "aaaa bbbb cccc dddd" gives "aaaa bbbb cccc " (15 chars) and then
     * "dddd ".
     */
    public static List<String> wrapText(List<String> lines, int maxCharCount) {
        List<String> wrappedList = new ArrayList<String>();

        for (String remainingText : lines) {
            // Keep short enough lines as they are:
            if (remainingText.length() <= maxCharCount) {
                wrappedList.add(remainingText);
                continue;
            }

            StringBuilder queue = new StringBuilder();
            StringBuilder reverseQueue = new StringBuilder();

            // true until the first line has been added to the list
            boolean firstWordHead = true;
            boolean hasReachedSecondLine = false;

            String[] words = remainingText.split(" ");

            for (String word : words) {
                word = word.replace(" ", "");

                if (firstWordHead && queue.length() <= maxCharCount && !hasReachedSecondLine) {
                    if (queue.length() != 0) {
                        queue.append(word).append(" ");
                    } else if (remainingText.startsWith(" ")) {
                        queue.append(" ").append(word).append(" ");
                    } else {
                        queue.append(word).append(" ");
                    }
                } else {
                    // Everything from here on goes to the following lines.
                    hasReachedSecondLine = true;

                    // Flush the second line once it exceeds the character limit.
                    if (reverseQueue.length() > maxCharCount) {
                        if (firstWordHead) {
                            wrappedList.add(queue.toString());
                            firstWordHead = false;
                        }

                        wrappedList.add(reverseQueue.toString());

                        // The flushed line becomes queue so the next line's colors are taken from
                        // it.
                        queue = reverseQueue;
                        reverseQueue = new StringBuilder();
                    }

                    if (reverseQueue.length() != 0) {
                        reverseQueue.append(word).append(" ");
                    } else {
                        // Carry the last color codes of the previous line over:
                        reverseQueue.append(ChatColor.getLastColors(queue.toString())).append(word).append(" ");
                    }
                }
            }

            // Only set when the text never needed a second flush, so the first line is added once.
            if (firstWordHead) {
                wrappedList.add(queue.toString());
            }

            // Check for leftovers from second line
            String leftover = reverseQueue.toString();

            if (leftover.length() != 0) {
                wrappedList.add(leftover);
            }
        }

        return wrappedList;
    }

}
