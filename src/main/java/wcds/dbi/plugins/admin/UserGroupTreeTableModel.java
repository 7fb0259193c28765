/*
 * Backs the user-group assignment tree table: the root, then a check-box node per domain, then a
 * node per group that has an entry for the list's root user. Its columns are Group, Assigned and
 * Description. fillForm rebuilds the tree from a UserGroupList, putting domains named with a
 * "CWMS" prefix first, and setFilter reruns it with an office filter on the same list. An edit to
 * the Assigned column goes through setValueAt, which keeps domain and group flags consistent and
 * then calls saveForm to write each group flag back onto the root user's entries.
 */
package wcds.dbi.plugins.admin;

import hec.data.authorization.User;
import hec.data.authorization.UserGroup;
import hec.data.authorization.UserGroupDomain;
import hec.data.authorization.UserGroupList;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

@SuppressWarnings("serial")
public class UserGroupTreeTableModel extends DefaultTreeTableModel {
	/**
	 * Index 1 is the Assigned column, which getColumnClass, isCellEditable, getValueAt and
	 * setValueAt all treat as the checkbox column.
	 */
	private static final String[] columnNames = {"Group", "Assigned", "Description"};
	/**
	 * This is the same root given to the superclass, kept with its concrete type so nodes can be
	 * added and removed directly.
	 */
	private DefaultMutableTreeTableNode userGroupRoot;
	/**
	 * Null before fillForm, after clearForm, or when fillForm got null; saveForm does nothing
	 * while it is null.
	 */
	private UserGroupList userPrivilegeGroups;

	/**
	 * Constructor for UserGroupTreeTableModel.
	 * @param root the root node
	 */
	public UserGroupTreeTableModel(DefaultMutableTreeTableNode root) {
		super(root);
		userGroupRoot = root;
	}

	/**
	 * A null officeIdFilter keeps groups of every office. Otherwise only groups whose office id
	 * matches it, ignoring case, are kept. If the list or its root user is null, the tree stays
	 * empty, but the new-root event still fires.
	 */
	public void fillForm(String officeIdFilter, UserGroupList userPrivilegeGroups){
		// Clears without an event, because one event is fired after rebuilding. It also nulls the
		// field, which is why the field is reassigned from the parameter on the next line;
		// setFilter relies on this.
		clearForm(false);
		this.userPrivilegeGroups = userPrivilegeGroups;

		if(userPrivilegeGroups != null){
			User rootUser = userPrivilegeGroups.getRootUser();
			if(rootUser != null){
				Serializable rootUserKey = rootUser.getKey();

				Map<Serializable, UserGroupDomain> userGroupDomainMap = userPrivilegeGroups.getUserGroupDomainMap();
				Set<Serializable> domainKeySet = userGroupDomainMap.keySet();
				// Copied into a TreeSet so domains come out sorted by key and the passes can
				// remove keys without touching the list's own map. The keys must therefore be
				// mutually comparable.
				Set<Serializable> domainKeySetCopy = new TreeSet<Serializable>(domainKeySet);
				boolean cwmsOnly = true;
				// Two passes share the copy. The first adds only domains whose names start with
				// "CWMS" and removes their keys, so the second adds each remaining domain once.
				// For example, keys 1 "Other" and 2 "CWMS Users" give CWMS Users, then Other.
				buildDomainNodes(cwmsOnly, domainKeySetCopy, userGroupDomainMap, officeIdFilter, rootUserKey);
				cwmsOnly = false;
				buildDomainNodes(cwmsOnly, domainKeySetCopy, userGroupDomainMap, officeIdFilter, rootUserKey);
			}
		}
		modelSupport.fireNewRoot();
	}

	/**
	 * Appends a domain node for each key left in the copy, limited to CWMS-prefixed names when
	 * cwmsOnly is set. Each domain gets a child for every group that passes the office filter and
	 * has an entry for the root user. The handled keys are then removed from the copy.
	 */
	private void buildDomainNodes(final boolean cwmsOnly,
			Set<Serializable> domainKeySetCopy,
			Map<Serializable, UserGroupDomain> userGroupDomainMap,
			String officeIdFilter,
			Serializable rootUserKey
			) {
		Set<Serializable> pruneSet = new HashSet<Serializable>();
		for(Serializable domainKey : domainKeySetCopy){
			UserGroupDomain domain = userGroupDomainMap.get(domainKey);
			String domainName = domain.getDomainName();
			if(cwmsOnly && !domainName.startsWith("CWMS")){
				continue;
			}
			// Keys are gathered and removed after the loop, because removing from the set while
			// iterating over it would throw ConcurrentModificationException.
			pruneSet.add(domainKey);

			UserGroupCheckBoxNode domainNode = new UserGroupCheckBoxNode(domainKey, domainName);
			userGroupRoot.add(domainNode);
			Map<Serializable, UserGroup> userGroupMap = domain.getUserGroupMap();
			Set<Serializable> groupKeySet = userGroupMap.keySet();
			// A domain is selected only if every group kept for it is assigned. A domain with no
			// kept groups stays true, so it ends up selected.
			boolean allDomainAssigned = true;
			for(Serializable groupKey : groupKeySet){
				UserGroup userGroup = userGroupMap.get(groupKey);

				String userGroupName = userGroup.getName();

				String description = userGroup.getDescription();
				String groupOfficeId = userGroup.getOfficeId();
				// For example, the filter "abc" keeps a group whose office id is "ABC".
				if(officeIdFilter != null){
					if(!officeIdFilter.equalsIgnoreCase(groupOfficeId)){
						continue;
					}
				}
				// A group with no entry for the root user gets no node, so it is neither shown nor
				// saved.
				User user = userGroup.getUser(rootUserKey);
				if(user == null){
					continue;
				}
				boolean assigned = user.isAssigned();
				if(!assigned){
					allDomainAssigned = false;
				}
				UserGroupCheckBoxNode userGroupNode = new UserGroupCheckBoxNode(groupKey, userGroupName);
				userGroupNode.setSelected(assigned);
				userGroupNode.setDescription(description);

				domainNode.add(userGroupNode);
			}
			domainNode.setSelected(allDomainAssigned);
		}
		domainKeySetCopy.removeAll(pruneSet);
	}

	/**
	 * Writes each group node's checked state into setAssigned on the root user's entry in the
	 * matching group. Domain flags are never written. Groups left out by the filter get no node,
	 * so their values are untouched.
	 */
	public void saveForm(){
		if(userPrivilegeGroups == null){
			return;
		}
		User rootUser = userPrivilegeGroups.getRootUser();
		Serializable userKey = rootUser.getKey();

		Map<Serializable, UserGroupDomain> userGroupDomainMap = userPrivilegeGroups.getUserGroupDomainMap();
		for(int ii = 0; ii < userGroupRoot.getChildCount(); ii++){
			TreeTableNode domainChild = userGroupRoot.getChildAt(ii);
			if(!(domainChild instanceof UserGroupCheckBoxNode)){
				continue;
			}
			UserGroupCheckBoxNode domainNode = (UserGroupCheckBoxNode) domainChild;
			Serializable key = domainNode.getKey();
			// Looked up by the key that buildDomainNodes stored on the domain node.
			UserGroupDomain userGroupDomain = userGroupDomainMap.get(key);
			saveDomain(userKey, domainNode, userGroupDomain);
		}
	}

	/**
	 * A group node's key finds its UserGroup, and the user key finds the User in it.
	 * buildDomainNodes made nodes only for groups that had an entry for that user.
	 */
	private void saveDomain(Serializable userKey, UserGroupNode domainNode, UserGroupDomain userGroupDomain) {
		for(int ii = 0; ii < domainNode.getChildCount(); ii++){
			TreeTableNode child = domainNode.getChildAt(ii);
			if(!(child instanceof UserGroupCheckBoxNode)){
				continue;
			}
			UserGroupCheckBoxNode groupNode = (UserGroupCheckBoxNode) child;
			Serializable key = groupNode.getKey();
			UserGroup userGroup = userGroupDomain.getUserGroup(key);
			User user = userGroup.getUser(userKey);
			boolean assigned = groupNode.isSelected();
			user.setAssigned(assigned);
		}

	}

	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.treetable.TreeTableModel#getColumnClass(int)
	 */
	@Override
	public Class getColumnClass(int column) {
		if(column == 1){
			return Boolean.class;
		}
		return Object.class;
	}

	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.treetable.TreeTableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.treetable.TreeTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.treetable.TreeTableModel#isCellEditable(java.lang.Object, int)
	 */
	public boolean isCellEditable(Object node, int column){
		// Only the Assigned column is editable, and not for a check-box node named "All Users" in
		// any case.
		if(column != 1) return false;
		if(!(node instanceof TreeNode)) return false;
		if(node instanceof UserGroupCheckBoxNode){
			UserGroupCheckBoxNode checkBoxNode = (UserGroupCheckBoxNode) node;
			// This reads the node's user object, which is the name given at construction.
			Object valueAt = checkBoxNode.getValueAt(0);
			if(valueAt != null){
				if(valueAt.toString().equalsIgnoreCase(ALL_USERS)){
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Name compared, ignoring case, to keep that group from being edited directly or set by a
	 * domain-wide tick.
	 */
	private static final String ALL_USERS = "All Users";
	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.treetable.TreeTableModel#getValueAt(java.lang.Object, int)
	 */
	@Override
	public Object getValueAt(Object node, int column) {
		if(!(node instanceof TreeNode)){
			return null;
		}
		// Column 0 returns the node itself, which the tree column draws by name. Columns 1 and 2
		// give the flag and description only for check-box nodes.
		switch(column){
			case 0:
				return node;

			case 1:
				if(node instanceof UserGroupCheckBoxNode){
					UserGroupCheckBoxNode checkBoxNode = (UserGroupCheckBoxNode) node;
					return Boolean.valueOf(checkBoxNode.isSelected());
				}
				return null;
			case 2:
				if(node instanceof UserGroupCheckBoxNode){
					UserGroupCheckBoxNode checkBoxNode = (UserGroupCheckBoxNode) node;
					return checkBoxNode.getDescription();
				}
				return null;
			default:
				return null;
		}
	}

	@Override
	public void setValueAt(Object value, Object node, int column) {
		super.setValueAt(value, node, column);
		if(!(node instanceof UserGroupCheckBoxNode)){
			return;
		}
		// Only a Boolean in the Assigned column changes anything. After the flags are updated, the
		// whole form is saved back into the list.
		if(column == 1){
			if(value instanceof Boolean){
				if(node instanceof UserGroupCheckBoxNode){
					UserGroupCheckBoxNode checkBoxNode = (UserGroupCheckBoxNode) node;
					boolean tf = ((Boolean)value).booleanValue();
					checkBoxNode.setSelected(tf);
					// A node with children is a domain, and ticking or unticking it sets its
					// children to match. A domain with no groups is a leaf and falls through to
					// the branches below. Its parent is the root, which is only affected if the
					// root is itself a check-box node.
					if(!(checkBoxNode.isLeaf())){
						domainNodeSelected(checkBoxNode, tf);
						modelSupport.firePathChanged(new TreePath(checkBoxNode));
					}
					else if(!tf){
						TreeTableNode parent = checkBoxNode.getParent();
						if(parent instanceof UserGroupCheckBoxNode){
							UserGroupCheckBoxNode domainParent = (UserGroupCheckBoxNode) parent;
							domainParent.setSelected(false);
							modelSupport.firePathChanged(new TreePath(domainParent));
						}
					}
					else if(tf){
						TreeTableNode parent = checkBoxNode.getParent();
						if(parent instanceof UserGroupCheckBoxNode){
							UserGroupCheckBoxNode domainParent = (UserGroupCheckBoxNode) parent;
							int count = domainParent.getChildCount();
							boolean childrenAllTrue = true;
							for(int ii = 0; ii < count; ii++){
								TreeTableNode child = domainParent.getChildAt(ii);
								if(child instanceof UserGroupCheckBoxNode){
									UserGroupCheckBoxNode userGroupNode = (UserGroupCheckBoxNode) child;
									if(!userGroupNode.isSelected()){
										childrenAllTrue = false;
									}
								}
							}
							domainParent.setSelected(childrenAllTrue);
							modelSupport.firePathChanged(new TreePath(domainParent));
						}
					}
				}
				saveForm();
			}
		}
	}

	/**
	 * Casts every child to UserGroupCheckBoxNode, which holds for trees built by buildDomainNodes.
	 * A group named "All Users" keeps its own flag, so after a domain is ticked that group may
	 * stay unticked while the domain shows ticked.
	 */
	private void domainNodeSelected(UserGroupCheckBoxNode domainNode, final boolean tf) {
		int count = domainNode.getChildCount();
		for(int ii = 0; ii < count; ii++){
			UserGroupCheckBoxNode groupNode = (UserGroupCheckBoxNode) domainNode.getChildAt(ii);
			if(groupNode.getValueAt(0) == null || !groupNode.getValueAt(0).toString().equalsIgnoreCase(ALL_USERS)){
				groupNode.setSelected(tf);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.treetable.TreeTableModel#getChild(java.lang.Object, int)
	 */
	@Override
	public Object getChild(Object parent, int index) {
		// These casts expect every node passed in to be a TreeNode; TreeTableNode extends
		// TreeNode, so the nodes built here qualify.
		return ((TreeNode) parent).getChildAt(index);

	}

	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.treetable.TreeTableModel#getChildCount(java.lang.Object)
	 */
	@Override
	public int getChildCount(Object parent) {
		return ((TreeNode) parent).getChildCount();
	}

	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.treetable.TreeTableModel#getIndexOfChild(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return ((TreeNode)parent).getIndex((TreeNode) child);
	}

	public void clearForm() {
		clearForm(true);
	}

	/**
	 * Always forgets the list. Nodes are removed from last to first so the remaining indices don't
	 * shift. An already empty tree returns early without an event, even when fireEvent is true.
	 */
	public void clearForm(boolean fireEvent){

		userPrivilegeGroups = null;
		int count = userGroupRoot.getChildCount();
		if(count < 1) return;

		for(int ii = count -1; ii >=0; ii--){
			userGroupRoot.remove(ii);
		}
		if(fireEvent) modelSupport.fireNewRoot();
	}

	/**
	 * This is the same list that saveForm writes into, so callers see the edits already applied.
	 */
	public UserGroupList getUserGroupList() {
		return userPrivilegeGroups;
	}

	/**
	 * Rebuilds the tree from the list currently held, using the new office filter. If no list is
	 * held, the tree ends up empty.
	 */
	public void setFilter(String officeFilterString) {
		fillForm(officeFilterString, userPrivilegeGroups);
	}
}
