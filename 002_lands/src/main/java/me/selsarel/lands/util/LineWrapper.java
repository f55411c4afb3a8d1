/*
 * Breaks long text lines at spaces for display, carrying the last chat color of the first part
 * onto the continuation so the color does not reset. Lines within the limit pass through
 * unchanged; longer ones are rebuilt word by word, with a trailing space after each word.
 */
package me.selsarel.lands.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public class LineWrapper {
    public static String prefix;

    static {
        prefix = "plu";
    }

    /**
     * The limit is checked before a word is added, so output lines can run past max by one word:
     * with max 10, "aaaa bbbb cccc dddd" gives "aaaa bbbb cccc " and "dddd ".
     */
    public static List<String> wrap(List<String> input, final int max) {
        final List<String> list = new ArrayList<>();

        for (final String line : input) {
            if (line.length() <= max) { //line can stay
                list.add(line);
            } else {
                //split
                StringBuilder a = new StringBuilder(); //new line
                StringBuilder b = new StringBuilder(); //suffix line

                // first marks that the head line was already emitted, second that words now go to
                // the continuation buffer; once second is set, no later word returns to the head
                // line.
                boolean first = false;
                boolean second = false;

                for (final String word_orig : line.split(" ")) {
                    final String word = word_orig.replace(" ", "");

                    if (!first && a.length() <= max && !second) { //keep one line tag
                        if (a.length() != 0) { //not the first tag
                            a.append(word).append(" ");
                        } else {
                            // A leading space on the source line is kept on the head line.
                            if (line.startsWith(" ")) {
                                a.append(" ").append(word).append(" ");
                            } else {
                                a.append(word).append(" ");
                            }
                        }
                    } else { //line too long. create a second line.
                        second = true;

                        // When the continuation grows past max it is emitted, after the head line
                        // if that is still pending, and becomes the color source for the next
                        // buffer.
                        if (b.length() > max) {
                            if (!first) {
                                list.add(a.toString());
                                first = true;
                            }

                            list.add(b.toString());
                            a = b;
                            b = new StringBuilder();
                        }

                        if (b.length() != 0) {
                            b.append(word).append(" ");
                        } else {
                            // Each new continuation starts with the color codes active at the end
                            // of the previous part.
                            b.append(ChatColor.getLastColors(a.toString())).append(word).append(" ");
                        }
                    }
                }

                if (!first) { //not too long
                    list.add(a.toString());
                }

                final String s = b.toString();
                if (s.length() != 0) { //put the new line at the end
                    list.add(s);
                }
            }
        }

        return list;
    }
}
