package com.ibm.websphere.rainmaker.rest.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 *  This class supports moving the cursor in the file by a number of
 *  lines. (Used in the LOG viewer)
 */
public class TailableRandomAccessFile extends RandomAccessFile
    implements Serializable {
    private static final long serialVersionUID = 1l;

    /**
     *  Constructor like the parent
     *
     * @param file - File to read
     * @param mode - mode arguments(r- read, w - write) for mode refer to the
     * parent class javadocs (RandomAccessFile)
     * @throws FileNotFoundException
     */
    public TailableRandomAccessFile(File file, String mode)
        throws FileNotFoundException {
        super(file, mode);
    }

    /**
     * Constructor like the parent with the filename instead of the File object
     *
     * @param file - File to read
     * @param mode - mode arguments(r- read, w - write) for mode refer to the
     * parent class javadocs (RandomAccessFile)
     * @throws FileNotFoundException
     */
    public TailableRandomAccessFile(String file, String mode)
        throws FileNotFoundException {
        super(file, mode);
    }

    /**
     * Scans from the given position to the next newline character.
     *
     * @param current - position to start scanning from
     * @param down - if true the scan moves towards the end of the file,
     * otherwise towards the start
     * @return position of the newline found, or the position where the scan
     * left the bounds of the file
      */
    private long seekNewLine(long current, boolean down)
        throws IOException {
        // The bound includes length(). Reading there returns -1, which is not a newline, so a
        // downward scan with no newline ends at length() + 1, and an upward one ends at -1.
        while (current >= 0 && current <= this.length()) {
            this.seek(current);
            int c = this.read();
            // CR and LF each stop the scan, so a CRLF pair counts as two separators; skipNewLine
            // steps over the second one.
            if ((char) c == '\n' || (char) c == '\r') {
                break;
            }

            if (down) {
                current += 1;
            } else {
                current -= 1;
            }
        }

        return current;
    }

    /**
     * Method to change text search position to where the first valid
     * character (non newline)
     *
     * @param current - position to start scanning from
     * @param down - if true the scan moves towards the end of the file
     * @return position of the first non newline character, or the position
     * where the scan left the bounds of the file
     * @throws IOException
     */
    private long skipNewLine(long current, boolean down)
        throws IOException {
        // Steps over a whole run of CR/LF characters, so blank lines are not counted as lines by
        // moveTo. Going up it steps over the end of the file too, so the newline that ends the
        // last line is not counted as a line.
        while (current >= 0 && current <= this.length()) {
            this.seek(current);
            int c = this.read();
            if ((char) c == '\n' || (char) c == '\r' || (c == -1 && !down)) {
                if (down) {
                    current += 1;
                } else {
                    current -= 1;
                }
                continue;
            }

            break;
        }

        return current;
    }

    /**
     *  public backwards navigation method.
     *
     * @param linesToRetrieve - should be positive integer value for how many lines to retrieve
     * @param docSize - position in the file to start from (Chunk position for tail viewer)
     *
     * @return the position reached
     * @throws IOException
     */
    public long rewindLines(int linesToRetrieve, int docSize)
        throws IOException {
        return moveTo(linesToRetrieve, docSize, false);
    }

    /**
     *  public forward navigation method.
     *
     * @param linesToRetrieve - should be positive integer value for how many lines to retrieve
     * @param docSize - position in the file to start from (Chunk position for tail viewer)
     *
     * @return the position reached
     * @throws IOException
     */
    public long forwardLines(int linesToRetrieve, int docSize)
        throws IOException {
        return moveTo(linesToRetrieve, docSize, true);
    }

    /**
     * Moves the given number of lines from the given position in the given
     * direction.
     *
     * @param linesToRetrieve - how many lines to move
     * @param current - position to start from
     * @param down - If in the direction of the tail
     *
     * @return the position reached, never less than 0
     * @throws IOException
     */
    public long moveTo(int linesToRetrieve, long current, boolean down)
        throws IOException {
        // Going up, the result is the newline just above the last line reached, or 0 at the start
        // of the file. Going down, it is the newline after the last line, or one past the end of
        // the file when no newline follows.
        long tempNewLine = 0;
        // scan until you reach line number specified by linesToRetrieve
        for (int linesRetrieved = 0; linesRetrieved < linesToRetrieve;
            linesRetrieved++) {
            // move past any newline characters to the start of a line
            current = skipNewLine(current, down);
            // check for the new line and position the scanner as such
            tempNewLine = seekNewLine(current, down);
            // the scan ran past the start of the file, so no more lines
            // are available
            if (tempNewLine == -1) {
                current = tempNewLine;
                break;
            }
            current = tempNewLine;
            this.seek(tempNewLine);
        }
        // A scan that ran past the start of the file leaves -1, so the result is clamped to a
        // valid offset.
        if (current < 0) {
            current = 0;
        }

        return current;
    }
}
