// Stand-in for the web host's zero.util.UTF8FileReader: a FileReader that always decodes UTF-8.
package zero.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class UTF8FileReader extends InputStreamReader {

    public UTF8FileReader(File file) throws FileNotFoundException {
        super(new FileInputStream(file), StandardCharsets.UTF_8);
    }
}
