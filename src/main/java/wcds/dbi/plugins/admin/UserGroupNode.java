/*
 * A tree-table node that holds a display name as its user object, plus a key the model uses to
 * find the matching domain or group again.
 */
package wcds.dbi.plugins.admin;

import java.io.Serializable;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;

public class UserGroupNode extends DefaultMutableTreeTableNode {
    private static final long serialVersionUID = 3858160394569041837L;
    private Serializable key;
   
    public UserGroupNode(Serializable key, String name){
        super(name);
        this.key = key;
    }
    
    public Serializable getKey(){return key;}
    
}
