// Stand-in for the web host's user principal (zero.core.security): a name and an optional
// unique name (e.g. an LDAP DN); equal by name.
package zero.core.security;

import java.io.Serializable;
import java.security.Principal;

public class PrincipalImpl implements Principal, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String uniqueName;

    public PrincipalImpl(String name) {
        this(name, name);
    }

    public PrincipalImpl(String name, String uniqueName) {
        this.name = name;
        this.uniqueName = uniqueName;
    }

    public String getName() {
        return name;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && name.equals(((PrincipalImpl) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
