/*
 * Keeps a Properties table that can be read from and written back to one file, with the
 * constructor's comment written as the file header. Getters return the stored value, or store the
 * default and return it, so a later save also writes a default for every key that was read.
 */
package com.tridium.workbench.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Module       PropertyManager
 * Description  Manages a java properties file
 */
public class PropertyManager {
    public PropertyManager(File file, String comment) {
        this.file = file;
        this.name = comment;
    }

    public void loadProperties() {
        // Read and write failures, including a missing file, are ignored without notice and leave
        // the table as it was.
        try {
            FileInputStream fis = new FileInputStream(file);
            props.load(fis);
            fis.close();
        } catch (Exception e) {} // just eat it
    }

    public void saveProperties()
    {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            props.store(fos,name);
            fos.close();
        } catch (Exception e) { } // just eat it
    }

    public String get(String key, String def)
    {
        String val = props.getProperty(key);
        if (val!=null)
            return val;
        else {
            props.put(key,def);
            return def;
        }
    }

    public int geti(String key, int def) {
        // The numeric getters parse the stored string, so text that is not a valid number throws.
        return Integer.parseInt(get(key,String.valueOf(def)));
    }

    public double getd(String key, double def) {
        return Double.parseDouble(get(key,String.valueOf(def)));
    }

    public boolean getb(String key, boolean def) {
        // Any stored text other than true, in any letter case, reads as false.
        return (new Boolean(get(key,String.valueOf(def)))).booleanValue();
    }

    public void set(String key, String val) {
        props.put(key,val);
    }

    public void seti(String key, int val) {
        props.put(key,String.valueOf(val));
    }

    public void setd(String key, double val) {
        props.put(key,String.valueOf(val));
    }

    public void setb(String key, boolean val) {
        props.put(key,String.valueOf(val));
    }

    private String name;
    private File file;
    private Properties props = new Properties();
}
