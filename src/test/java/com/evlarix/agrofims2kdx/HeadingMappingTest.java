/*
 * Checks HeadingMapping's lookups in the default mapping and its reading of a -headingmap file.
 * defaultMappingText prints the default mapping in the file format; tests edit that text and write
 * it back to make valid files. Other tests write short faulty files and check either the error
 * list in the mapping that readFrom returns, or the exception on its left when reading stops.
 */
package com.evlarix.agrofims2kdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlarix.agrofims2kdx.a2k.MetaParameter;
import com.evlarix.agrofims2kdx.a2k.MetadataHeading;
import com.evlarix.agrofims2kdx.a2k.ProtocolHeading;
import com.evlarix.agrofims2kdx.a2k.TagHeading;
import com.evlarix.agrofims2kdx.a2k.TraitListHeading;
import com.evlarix.util.Either;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The headings looked up in the Metadata, Protocol, Trait List and Tags sheets, and the
 * -headingmap file that replaces them.
 */
public class HeadingMappingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The default mapping as "-help" prints it, i.e. in the -headingmap file format. */
	static String defaultMappingText() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		HeadingMapping.getDefaultMapping().printOn(new PrintStream(bos, true));
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void defaultLookups() {
		HeadingMapping m = HeadingMapping.getDefaultMapping();
		assertFalse(m.hasErrors());
		// ',', '_', ' ' and case do not count
		assertEquals(TraitListHeading.TRAIT_NAME, m.lookupTraitListHeading("Trait name"));
		// Underscores are ignored, so "number_of_measurements_per_plot" matches the default
		// heading for MEASURES_PER_PLOT.
		assertEquals(TraitListHeading.MEASURES_PER_PLOT, m.lookupTraitListHeading("number_of_measurements_per_plot"));
		assertEquals(MetaParameter.TRIAL_NAME, m.lookupMetaParameter("EXPERIMENT ID"));
		assertEquals(MetadataHeading.VALUE, m.lookupMetadataHeading("value"));
		assertEquals(ProtocolHeading.TRAIT_UNIT, m.lookupProtocolHeading("Trait Unit"));
		assertEquals(TagHeading.LABEL, m.lookupTagHeading("Label"));
		assertNull(m.lookupTagHeading("Colour"));
		// Country is a row in the Metadata sheet but has no MetaParameter, so the lookup gives
		// null.
		assertNull(m.lookupMetaParameter("Country"));
	}

	@Test
	public void readsHeadingmapFile() throws Exception {
		File file = tmp.newFile("headingmap.txt");
		// Only the trial name line changes; every other entry stays as in the valid default text.
		String text = defaultMappingText().replace("TRIAL_NAME:Experiment ID", "TRIAL_NAME:Trial Code");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// right() takes the mapping; when reading stops, the exception is on the left instead.
		HeadingMapping m = HeadingMapping.readFrom(file).right();
		assertFalse(m.getErrors().toString(), m.hasErrors());
		assertEquals(MetaParameter.TRIAL_NAME, m.lookupMetaParameter("Trial code"));
		// The replaced text wins, and the default heading no longer maps.
		assertNull(m.lookupMetaParameter("Experiment ID"));
		assertEquals(TraitListHeading.TRAIT_VALIDATION, m.lookupTraitListHeading("TraitValidation"));

		// Unknown constants, a heading given twice and missing required entries are errors
		Files.write(file.toPath(), Arrays.asList(
				"# comment",
				"[MetadataHeading]", "PARAMETER:Parameter", "VALUE:Value", "NAME:Name",
				"[MetaParameter]", "TRIAL_TYPE:Type",
				"[ProtocolHeading]", "CROP:Crop", "TRAIT_NAME:TraitName", "VALUE:Value", "TRAIT_UNIT:Unit",
				"[TagHeading]", "LABEL:Label", "DESCRIPTION:Description",
				"[TraitListHeading]", "TRAIT_NAME:TraitName"));
		// Reading continues past errors, so this one file yields every problem: the unknown NAME
		// constant, the missing TRIAL_NAME parameter, and the Trait List entries other than
		// TRAIT_NAME.
		List<String> errors = HeadingMapping.readFrom(file).right().getErrors();
		assertTrue(errors.toString(), errors.contains("Invalid MetadataHeading: 'NAME'"));
		assertTrue(errors.toString(), errors.contains("Missing required entries for: TRIAL_NAME"));
		assertTrue(errors.toString(), errors.stream().anyMatch(s -> s.startsWith("Missing required entries for: ")
				&& s.contains("VARIABLE_ID") && ! s.contains("TRAIT_NAME")));
		// One message per section with missing entries, plus the invalid constant, makes three in
		// all.
		assertEquals(3, errors.size());

		// Headings match regardless of case, so 'label' clashes with 'Label', which LABEL already
		// uses.
		Files.write(file.toPath(), Arrays.asList("[TagHeading]", "LABEL:Label", "DESCRIPTION:label"));
		errors = HeadingMapping.readFrom(file).right().getErrors();
		assertTrue(errors.toString(), errors.contains("DESCRIPTION already specified for sheet name 'label' (as 'label')"));

		// A constant without its heading is an error, not a crash
		Files.write(file.toPath(), Arrays.asList("[TagHeading]", "LABEL:Label", "DESCRIPTION"));
		errors = HeadingMapping.readFrom(file).right().getErrors();
		assertTrue(errors.toString(), errors.contains("Expecting CONSTANT:heading but got 'DESCRIPTION'"));

		// Lines that are no section or come before any section stop the reading
		Files.write(file.toPath(), Arrays.asList("PARAMETER:Parameter"));
		// A line outside any section stops the whole read, so readFrom returns the exception on
		// the left and no mapping.
		Either<Exception,HeadingMapping> either = HeadingMapping.readFrom(file);
		assertEquals("Expecting [sectionName] but got 'PARAMETER:Parameter'", either.left().getMessage());
		Files.write(file.toPath(), Arrays.asList("[Headings]"));
		// An unknown section name stops the read in the same way.
		assertTrue(HeadingMapping.readFrom(file).left().getMessage().startsWith("Invalid section: 'Headings'"));
	}
}
