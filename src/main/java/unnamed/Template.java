/*
 * Holds a print template's name and a mutable list of its lines, which callers such as
 * TemplateReader fill in place through getLines.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A text (dot-matrix) print template: its name and lines.
 */
public class Template {

    private final String name;
    private final List<String> lines = new ArrayList<String>();

    public Template(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getLines() {
        return lines;
    }
}
