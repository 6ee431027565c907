// Stand-in for Dameng's DmDialect (DmDialect-for-hibernate6.x), which the registry does not serve:
// Dameng speaks Oracle's SQL, so it is Hibernate's OracleDialect.
package org.hibernate.dialect;

public class DmDialect extends OracleDialect {
}
