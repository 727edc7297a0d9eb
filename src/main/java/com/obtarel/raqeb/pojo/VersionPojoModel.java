/*
 * Plain holder whose single Versions field carries two strings, A and I, with getters, setters and
 * a toString for logging.
 */
package com.obtarel.raqeb.pojo;

public class VersionPojoModel {

    private Versions versions;

    public Versions getVersions ()
    {
        return versions;
    }

    public void setVersions (Versions versions)
    {
        this.versions = versions;
    }

    /**
     * Versions is a non-static inner class, so an instance can only be created through an
     * enclosing VersionPojoModel, as outer.new Versions().
     */
    public class Versions
    {
        private String A;

        private String I;

        public String getA ()
        {
            return A;
        }

        public void setA (String A)
        {
            this.A = A;
        }

        public String getI ()
        {
            return I;
        }

        public void setI (String I)
        {
            this.I = I;
        }

        @Override
        public String toString()
        {
            return "ClassPojo [A = "+A+", I = "+I+"]";
        }
    }
}
