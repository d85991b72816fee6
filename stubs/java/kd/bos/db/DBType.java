// Stand-in for the host platform's database types; the stand-in database is H2.
package kd.bos.db;

public enum DBType {
    H2, PostgreSQL
}
