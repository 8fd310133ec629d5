// Stand-in for the web host's group principal (zero.core.security); equal by name.
package zero.core.security;

public class GroupImpl extends PrincipalImpl {
    private static final long serialVersionUID = 1L;

    public GroupImpl(String name) {
        super(name);
    }
}
