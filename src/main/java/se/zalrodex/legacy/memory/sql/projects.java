/*
 * Holds an immutable pair of a billing code's oid and name, which PgSQL.getProjects fills from
 * billing_codes.oid and billing_id.
 */
package se.zalrodex.legacy.memory.sql;

/**
 * A billing code (project).
 */
public class projects {

    private final String oid;
    private final String ProjectName;

    public projects(String oid, String ProjectName) {
        this.oid = oid;
        this.ProjectName = ProjectName;
    }

    public String getOid() {
        return oid;
    }

    public String getProjectName() {
        return ProjectName;
    }
}
