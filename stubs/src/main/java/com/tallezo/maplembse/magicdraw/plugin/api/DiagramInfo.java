/*
 * Stand-in for the modelling tool's plug-in API: a downloaded diagram, its name, type and the
 * local image file.
 */
package com.tallezo.maplembse.magicdraw.plugin.api;

import java.io.File;
import java.io.Serializable;

public class DiagramInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String type;
    private final File file;

    public DiagramInfo(String name, String type, File file) {
        this.name = name;
        this.type = type;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public File getFile() {
        return file;
    }
}
