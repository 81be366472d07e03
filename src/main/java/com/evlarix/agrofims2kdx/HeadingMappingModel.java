/*
 * Presents a HeadingMapping as a two-column tree table. An empty root holds one GroupNode per
 * HeadingGroup, and each GroupNode holds HeadingNodes that pair a heading or parameter (column 0,
 * read-only) with its editable heading text (column 1). setData clears the root and rebuilds it
 * from the mapping's five entry iterators. A group node is created only when the first heading of
 * that group arrives, so groups with no entries never appear. asHeadingMapping walks the same
 * structure back into five sorted maps, and getGroupNodeMap is the index both directions use to
 * find the group nodes under the root. The two lookup helpers resolve a tree path, or a normalised
 * text value, to a HeadingNode.
 */
package com.evlarix.agrofims2kdx;

import com.evlarix.agrofims2kdx.a2k.HeadingGroup;
import com.evlarix.agrofims2kdx.a2k.HeadingOrParam;
import com.evlarix.agrofims2kdx.a2k.MetaParameter;
import com.evlarix.agrofims2kdx.a2k.MetadataHeading;
import com.evlarix.agrofims2kdx.a2k.ProtocolHeading;
import com.evlarix.agrofims2kdx.a2k.TagHeading;
import com.evlarix.agrofims2kdx.a2k.TraitListHeading;
import com.evlarix.util.Pair;
import com.evlarix.util.Util;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;

@SuppressWarnings("serial")
public class HeadingMappingModel extends DefaultTreeTableModel {
    
    /**
     * Read-only single-column node whose user object is the HeadingGroup; the shown value is the
     * group's toString.
     */
    static class GroupNode extends DefaultMutableTreeTableNode {

        GroupNode(HeadingGroup g) {
            super(g);
        }
        
        public HeadingGroup getHeadingGroup() {
            return (HeadingGroup) userObject;
        }
        
        @Override
        public boolean isEditable(int column) {
            return false;
        }
        
        @Override
        public int getColumnCount() {
            return 1;
        }
        
        @Override
        public Object getValueAt(int column) {
            return getHeadingGroup().toString();
        }
    }
    
    static class HeadingNode extends DefaultMutableTreeTableNode {
        
        /**
         * The heading or parameter this row maps, kept apart from the user object because the user
         * object holds the editable text.
         */
        private HeadingOrParam heading;
        
        HeadingNode(HeadingOrParam gh, String value) {
            super(value);
            this.heading = gh;
        }
        
        public HeadingOrParam getHeading() {
            return this.heading;
        }
        
        /**
         * Gives "" instead of null when no text is set, so asHeadingMapping and getHeadingNodeIn
         * always work on a non-null string.
         */
        public String getHeadingValue() {
            return (null==userObject ? "" : userObject.toString());
        }
        
        @Override
        public boolean isEditable(int column) {
            // Only the heading-text column is editable; column 0 shows the fixed heading name.
            return column == 1;
        }
                
        @Override
        public void setValueAt(Object aValue, int column) {
            super.setValueAt(aValue, column);
        }
        
        @Override
        public int getColumnCount() {
            return 2;
        }
        
        @Override
        public Object getValueAt(int column) {
            switch (column) {
            case 0:
                return heading.getName();
                
            case 1:
                return userObject;

            default:
                return super.getValueAt(column);
            }
        }
    }
    
    
    
    static class RootNode extends DefaultMutableTreeTableNode {
        
        RootNode() {
            // The root has no user object; it only parents the group nodes.
            super(null);
        }
    }

    public HeadingMappingModel() {
        super(new RootNode());
    }
    
    public HeadingMappingModel(HeadingMapping hm) {
        // Creates the empty root first so setData has a tree to fill.
        this();
        setData(hm);
    }

    /**
     * Call setData(HeadingMapping) to change the data.
     */
    public void setData(HeadingMapping hm) {
        
        // Removes the groups one at a time through removeNodeFromParent, so tree listeners are
        // told of each removal. Always taking index 0 avoids skipping nodes as the remaining
        // children shift down.
        MutableTreeTableNode root_mttn = (MutableTreeTableNode) getRoot();
        while (root_mttn.getChildCount() > 0) {
            removeNodeFromParent((MutableTreeTableNode) root_mttn.getChildAt(0));
        }
        
        // The root is empty at this point, so this map starts empty and serves as a cache that the
        // lambda below fills as groups are created.
        SortedMap<HeadingGroup, GroupNode> groupNodeByGroup = getGroupNodeMap();
        
        // Lookup-or-create: the first heading of a group appends a new GroupNode to the end of the
        // root and records it, so later headings of that group reuse the same node.
        Function<HeadingGroup,GroupNode> getGroupNode = (hg) -> {
            GroupNode gn = groupNodeByGroup.get(hg);
            if (gn == null) {
                gn = new GroupNode(hg);
                insertNodeInto(gn, root_mttn, root_mttn.getChildCount());
                groupNodeByGroup.put(hg, gn);
            }
            return gn;
        }; 

        // The order of these five passes decides the order of the group nodes under the root:
        // METADATA, PARAMETER, PROTOCOL, TAG, TRAIT, each present only if it had an entry.
        hm.forEachMetadataHeadingEntry((gh,str) -> {
            addHeadingNode(HeadingGroup.METADATA, getGroupNode, gh, str);
        });
        
        hm.forEachMetaParameterEntry((gh,str) -> {
            addHeadingNode(HeadingGroup.PARAMETER, getGroupNode, gh, str);
        });
        
        hm.forEachProtocolHeadingEntry((gh,str) -> {
            addHeadingNode(HeadingGroup.PROTOCOL, getGroupNode, gh, str);
        });
        
        hm.forEachTagHeadingEntry((gh,str) -> {
            addHeadingNode(HeadingGroup.TAG, getGroupNode, gh, str);
        });
        
        hm.forEachTraitListHeadingEntry((gh, str) -> {
            addHeadingNode(HeadingGroup.TRAIT, getGroupNode, gh, str);
        });
    }
    
    /**
     * Rebuilds the index from the root's current children on every call, so it reflects any change
     * made since. Children that are not GroupNodes are skipped, and if two children share a group
     * the later one wins.
     */
    protected SortedMap<HeadingGroup, GroupNode> getGroupNodeMap() {
        MutableTreeTableNode root_mttn = (MutableTreeTableNode) root;
        SortedMap<HeadingGroup, GroupNode> groupNodeByGroup = new TreeMap<>();
        Enumeration<? extends MutableTreeTableNode> e = root_mttn.children();
        while (e.hasMoreElements()) {
            MutableTreeTableNode child = e.nextElement();
            if (child instanceof GroupNode) {
                GroupNode gn = (GroupNode) child;
                groupNodeByGroup.put(gn.getHeadingGroup(), gn);
            }
        }
        return groupNodeByGroup;
    }

    private void addHeadingNode(HeadingGroup hg,
                                Function<HeadingGroup,GroupNode> getGroupNode,
                                HeadingOrParam gh,
                                String value) {

        // Appends the row at the end of its group through insertNodeInto, so listeners learn of
        // the insertion; rows keep the order in which the mapping supplied them.
        GroupNode gn = getGroupNode.apply(hg);
        HeadingNode hn = new HeadingNode(gh, value);
        insertNodeInto(hn, gn, gn.getChildCount());
    }

    @Override
    public int getColumnCount() {
        return 2;
    }
    
    @Override
    public String getColumnName(int column) {
        // Every column other than 0 gets the heading-text title.
        return (column == 0 ? "Group/Property" : "Heading Text");
    }
    
    /**
     * Produce a HeadingMapping object from the contents of this HeadingMappingModel.
     */
    public HeadingMapping asHeadingMapping() {
        SortedMap<HeadingGroup, GroupNode> groupNodeByGroup = getGroupNodeMap();
        // A tree with no groups, as before setData or after a mapping with no entries, yields the
        // default mapping instead of an empty one.
        if (groupNodeByGroup.isEmpty()) {
            return HeadingMapping.getDefaultMapping();
        }
        
        SortedMap<MetadataHeading, List<String>>  mhMap  = new TreeMap<>();
        SortedMap<MetaParameter, List<String>>    mpMap  = new TreeMap<>();
        SortedMap<ProtocolHeading, List<String>>  phMap  = new TreeMap<>();
        SortedMap<TagHeading, List<String>>       tagMap = new TreeMap<>();
        SortedMap<TraitListHeading, List<String>> thMap  = new TreeMap<>();
        
        // Walking the enum values fixes the order in which the groups are read. Each row is cast
        // to the heading type matching its group, which relies on setData having put every heading
        // under its matching group.
        for (HeadingGroup hg : HeadingGroup.values()) {
            GroupNode gn = groupNodeByGroup.get(hg);
            if (gn == null) {
                continue;
            }
            Enumeration<? extends MutableTreeTableNode> e = gn.children();
            while (e.hasMoreElements()) {
                MutableTreeTableNode cn = e.nextElement();
                if (cn instanceof HeadingNode) {
                    HeadingNode hn = (HeadingNode) cn;
                    HeadingOrParam gh = hn.heading;
                    String value = hn.getHeadingValue();
                    switch (hg) {
                    case METADATA:
                        Util.addListEntry(mhMap, (MetadataHeading) gh, value);
                        break;
                    case PARAMETER:
                        Util.addListEntry(mpMap, (MetaParameter) gh, value);
                        break;
                    case PROTOCOL:
                        Util.addListEntry(phMap, (ProtocolHeading) gh, value);
                        break;
                    case TAG:
                        Util.addListEntry(tagMap, (TagHeading) gh, value);
                        break;
                    case TRAIT:
                        Util.addListEntry(thMap, (TraitListHeading) gh, value);
                        break;
                    }
                }
            }
        }
        
        return new HeadingMapping(mhMap, mpMap, phMap, tagMap, thMap, null);
    }

    /**
     * Get the GroupNode + HeadingNode that the given path represents, if possible.
     */
    @SuppressWarnings("unused")
    public Pair<GroupNode,HeadingNode> getHeadingNode(TreePath path) {
        // Stays null unless the path runs root, then a group node of this model, then a
        // HeadingNode child of that group.
        Pair<GroupNode,HeadingNode> result = null;
        Object[] nodes = path.getPath();
        
        // Only the first three path elements are checked, all by identity; any deeper elements are
        // ignored.
        if (nodes.length >= 3 && nodes[0] == root) {
            
            SortedMap<HeadingGroup, GroupNode> map = getGroupNodeMap();
            
            // Identity match against the current group nodes confirms that nodes[1] is a group of
            // this model and not merely an equal object.
            Optional<GroupNode> opt = map.entrySet().stream()
                  .filter( (e) -> e.getValue() == nodes[1])
                  .map(Map.Entry::getValue)
                  .findFirst();
            
            if (opt.isPresent()) {
                Enumeration<? extends MutableTreeTableNode> e = opt.get().children();
                while (e.hasMoreElements()) {
                    MutableTreeTableNode child = e.nextElement();
                    // Stops at the first identity match; if that child is not a HeadingNode, the
                    // result stays null.
                    if (child == nodes[2]) {
                        if (child instanceof HeadingNode) {
                            result = Pair.of(opt.get(), (HeadingNode) child);
                        }
                        break;
                    }
                }
            }
        }
        
        return result;
    }

    @SuppressWarnings("unused")
    public HeadingNode getHeadingNodeIn(GroupNode gn, String svalue) {
        // Both the search text and each row's text go through removeNonWordChars and are compared
        // ignoring case. The first matching row in child order is returned, or null if none
        // matches.
        String searchFor = Util.removeNonWordChars(svalue);
        Enumeration<? extends MutableTreeTableNode> e = gn.children();
        while (e.hasMoreElements()) {
            MutableTreeTableNode child = e.nextElement();
            if (child instanceof HeadingNode) {
                HeadingNode hn = (HeadingNode) child;
                String hv = hn.getHeadingValue();
                hv = Util.removeNonWordChars(hv);
                if (searchFor.equalsIgnoreCase(hv)) {
                    return hn;
                }
            }
        }
        return null;
    }
}
