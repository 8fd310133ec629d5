// Stand-in for the grid's credential type: what a client presents to log in to the grid.
package com.ibm.websphere.objectgrid.security.plugins;

import java.io.Serializable;

public interface Credential extends Serializable {
}
