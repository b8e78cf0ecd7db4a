/*
 * Holds a country's code, name and prefix, with identity decided by the code alone.
 */
package com.yy.yyalbum.login;

public class Country {
    public String code;
    public String name;
    public String prefix;

    public Country(String code, String name, String prefix) {
        this.code = code;
        this.name = name;
        this.prefix = prefix;
    }

    /**
     * Two countries are equal when their codes match, whatever their names or prefixes are. code
     * must not be null for equals or hashCode.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Country && code.equals(((Country) o).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }
}
