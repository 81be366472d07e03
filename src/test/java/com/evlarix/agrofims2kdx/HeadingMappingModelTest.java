/*
 * Checks the tree table model behind the heading mapping editor. A model is built from a
 * HeadingMapping, edited through setValueAt, and turned back with asHeadingMapping. It is then
 * printed to a file, read again with HeadingMapping.readFrom, and loaded into a second model with
 * setData. The lookup test checks node search within one group, the conversion of a tree path into
 * a group and heading pair, and which cells can be edited.
 */
package com.evlarix.agrofims2kdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evlarix.agrofims2kdx.a2k.HeadingGroup;
import com.evlarix.agrofims2kdx.a2k.MetadataHeading;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Heading Mapping tab's tree table: an edited heading text is saved and loaded back, and the
 * lookups that refuse a text another heading of the group holds.
 */
public class HeadingMappingModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static HeadingMappingModel.GroupNode metadata(HeadingMappingModel model) {
		return model.getGroupNodeMap().get(HeadingGroup.METADATA);
	}

	@Test
	public void editedHeadingIsSavedAndLoadedBack() throws Exception {
		HeadingMappingModel model = new HeadingMappingModel(HeadingMapping.getDefaultMapping());
		HeadingMappingModel.HeadingNode value = model.getHeadingNodeIn(metadata(model), "Value");
		// Column 1 holds the heading text, so the new text replaces 'Value' for the VALUE heading.
		model.setValueAt("Amount", value, 1);

		File file = tmp.newFile("heading_mapping.txt");
		// The leading '#' line must be skipped on reading, since the file is expected to load
		// without errors.
		try (PrintStream ps = new PrintStream(file, StandardCharsets.ISO_8859_1.name())) {
			ps.println("# Saved by test");
			model.asHeadingMapping().printOn(ps);
		}
		HeadingMapping read = HeadingMapping.readFrom(file).right();
		assertFalse(read.getErrors().toString(), read.hasErrors());
		assertEquals(MetadataHeading.VALUE, read.lookupMetadataHeading("amount"));
		// The old text no longer maps, so the edit replaced the heading text rather than adding a
		// second one.
		assertNull(read.lookupMetadataHeading("Value"));

		HeadingMappingModel loaded = new HeadingMappingModel();
		loaded.setData(read);
		assertEquals(MetadataHeading.VALUE, loaded.getHeadingNodeIn(metadata(loaded), "AMOUNT").getHeading());
		// After loading there is one group node for each heading group.
		assertEquals(HeadingGroup.values().length, loaded.getGroupNodeMap().size());

		// Reset
		loaded.setData(HeadingMapping.getDefaultMapping());
		// setData replaces all the data, so the edited text is gone.
		assertNull(loaded.getHeadingNodeIn(metadata(loaded), "Amount"));
		assertEquals(MetadataHeading.VALUE, loaded.asHeadingMapping().lookupMetadataHeading("Value"));
	}

	@Test
	public void findsTheNodesAnEditTouches() {
		HeadingMappingModel model = new HeadingMappingModel(HeadingMapping.getDefaultMapping());
		HeadingMappingModel.GroupNode group = metadata(model);
		HeadingMappingModel.HeadingNode parameter = model.getHeadingNodeIn(group, "parameter");
		assertEquals(MetadataHeading.PARAMETER, parameter.getHeading());
		// ',', '_', ' ' and case do not count
		assertSame(parameter, model.getHeadingNodeIn(group, "PARA_METER, "));
		assertNull(model.getHeadingNodeIn(group, "Parameters"));
		// Only the group's own headings
		assertNull(model.getHeadingNodeIn(model.getGroupNodeMap().get(HeadingGroup.TRAIT), "Parameter"));

		Pair<HeadingMappingModel.GroupNode,HeadingMappingModel.HeadingNode> pair =
				model.getHeadingNode(new TreePath(new Object[] { model.getRoot(), group, parameter }));
		assertSame(group, pair.first);
		assertSame(parameter, pair.second);
		// A group row is no heading
		assertNull(model.getHeadingNode(new TreePath(new Object[] { model.getRoot(), group })));

		// Only the text column of a heading row is editable
		assertFalse(model.isCellEditable(group, 1));
		assertFalse(model.isCellEditable(parameter, 0));
		assertTrue(model.isCellEditable(parameter, 1));
	}
}
