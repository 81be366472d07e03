/*
 * Reads an xlsx zip stream in one pass and builds an XLSXWorkbook from three kinds of entries: the
 * app properties holding sheet titles, the shared string table, and the top-level worksheet XML
 * files. Each worksheet's rows and cells go into a sheet keyed by its entry name without the
 * extension, and every cell is given the shared string table. After the stream is closed, the
 * title at position i is attached to the sheet whose file name is "Sheet(i+1)". The resulting
 * position map then drives getSheetAt. A parse failure in any entry is swallowed, leaving that
 * part empty or partly filled.
 */
package net.privozo.excel.xlsx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XLSXContentReader {

	/**
	 * Entry names are compared ignoring case, so "xl/sharedStrings.xml" matches the shared strings
	 * path.
	 */
	private static String DOCPROPS_APP_PATH = "docProps/app.xml";
	private static String WORKSHEETPATH = "xl/worksheets/";
	private static String SHAREDSTRINGPATH = "xl/sharedstrings.xml";
	private XLSXWorkbook _workbook = new XLSXWorkbook();
	private XLSXSharedStrings _sharedStrings = new XLSXSharedStrings();
	/**
	 * Maps a zero-based position in the title list to that sheet's title.
	 */
	private Map<Integer, String> _sheetNames = new HashMap<Integer, String>();
	
	public XLSXWorkbook getWorkbook() {
		return _workbook;
	}
	
	/**
	 * ZipInputStream.read returns -1 at the end of the current entry, so this collects only that
	 * entry's bytes.
	 */
	private byte[] readBytes(ZipInputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
		
		int byteIn;
		while ((byteIn = in.read()) != - 1) {
			out.write(byteIn);
		}
		return out.toByteArray();
	}

	// Builder that refuses DOCTYPE declarations, so no external entities get resolved
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder();
	}

	public XLSXContentReader(String xlsxFilename) throws IOException {
		this(new File(xlsxFilename));
	}
	
	public XLSXContentReader(File xlsxFile) throws IOException {
		this(new FileInputStream(xlsxFile));
	}
	
	/**
	 * Closing the ZipInputStream in finally also closes the caller's stream.
	 */
	public XLSXContentReader(InputStream xlsxStream) throws IOException {
		ZipInputStream zin = new ZipInputStream(xlsxStream);
		try {

		ZipEntry ze;
		
		while ((ze = zin.getNextEntry()) != null) {
			if (ze.isDirectory()) {
				continue;
			}

			if (ze.getName().compareToIgnoreCase(DOCPROPS_APP_PATH) == 0) {
				parseWorksheetNames(readBytes(zin));
			} else if (ze.getName().compareToIgnoreCase(SHAREDSTRINGPATH) == 0) {
				parseSharedStrings(readBytes(zin));
			} else if (ze.getName().toLowerCase().startsWith(WORKSHEETPATH)) {
				// For "xl/worksheets/sheet1.xml" this gives "sheet1.xml"; entries in subfolders,
				// such as "_rels/...", still contain "/" and are skipped.
				String filename = ze.getName().substring(WORKSHEETPATH.length());
				if (!filename.contains("/")) {
					parseSpreadsheet(filename, readBytes(zin));
				}
			}
		}
		} finally {
			zin.close();
		}
		
		// Runs after all entries are read because the zip can list app.xml before or after the
		// worksheets. Titles with no matching "SheetN" sheet are left out of the map, so
		// getSheetAt returns null for their positions.
		if (!_sheetNames.isEmpty()) {
			Map<Integer, XLSXSheet> sheetByIndex = new HashMap<Integer, XLSXSheet>();
			for (Map.Entry<Integer, String> sheetEntry : _sheetNames.entrySet()) {
				Integer key = sheetEntry.getKey();
				String sheetFilename = "Sheet" + (key.intValue()+1);
				String sheetName = sheetEntry.getValue();
				XLSXSheet sheet = _workbook.getSheetByFileName(sheetFilename);
				if (sheet == null) {
					continue;
				}
				sheet.setSheetName(sheetName);
				sheetByIndex.put(key, sheet);
			}
			_workbook.setSheetByIndex(sheetByIndex);
		}
	}

	private void parseWorksheetNames(byte[] xml) {
		try {
			DocumentBuilder db = newDocumentBuilder();			
			Document doc = db.parse(new ByteArrayInputStream(xml));

			// Only the first TitlesOfParts element is used, and its vt:lpstr children are numbered
			// in document order. An empty title has no first child, and the exception then drops
			// all remaining titles.
			NodeList nodelist = doc.getElementsByTagName("TitlesOfParts");
			if (nodelist.getLength() > 0) {
				Element element = (Element)nodelist.item(0);
				nodelist = element.getElementsByTagName("vt:lpstr");
				for (int i=0; i<nodelist.getLength(); ++i) {
					Element node = (Element)nodelist.item(i);
					String value = node.getFirstChild().getNodeValue();
					_sheetNames.put(i, value);
				}
			}
		} catch (Exception e) {
			// Trap exception, but continue on processing
		}
	}
	
	private void parseSharedStrings(byte[] xml) {
		try {
			DocumentBuilder db = newDocumentBuilder();
			Document doc = db.parse(new ByteArrayInputStream(xml));

			// The index only advances for an si that has a t element, so an si without one shifts
			// every later index down by one. Only the first t is read, so rich text with several
			// runs keeps just its first run.
			int index = 0;
			NodeList nodelist = doc.getElementsByTagName("si");
			for (int i=0; i<nodelist.getLength(); ++i) {
				Element node = (Element)nodelist.item(i);
				NodeList list = node.getElementsByTagName("t");
				if (list.getLength() > 0) {
					Element valueNode = (Element)list.item(0);
					String value = valueNode.getTextContent();
					_sharedStrings.addSharedString(index++, value);
				}
			}
		} catch (Exception e) {
			// Trap exception, but continue on processing
		}
	}
	
	private void parseSpreadsheet(String filename, byte[] xml) {
		String sheetname = filename;
		if (sheetname.contains(".")) {
			sheetname = sheetname.substring(0,sheetname.lastIndexOf("."));
		}
		// The sheet is created before parsing, so it exists even when its XML fails to parse.
		XLSXSheet sheet = _workbook.addSheetWithFilename(sheetname);
		
		try {
			DocumentBuilder db = newDocumentBuilder();
			Document doc = db.parse(new ByteArrayInputStream(xml));

			// Look for code name
			NodeList nodelist = doc.getElementsByTagName("sheetPr");
			if (nodelist.getLength() > 0) {
				// The DOM getAttribute returns an empty string, not null, when codeName is
				// missing, so the code name then becomes "".
				String text = ((Element)nodelist.item(0)).getAttribute("codeName");
				if (text != null) {
					sheet.setCodeName(text);
				}
			}
			
			// Read the row/col/value data for this worksheet
			nodelist = doc.getElementsByTagName("sheetData");
			for (int i=0; i<nodelist.getLength(); ++i) {
				Element node = (Element)nodelist.item(i);		
				parseSheetData(node, sheet);
			}
		} catch (Exception e) {
			// Trap exception, but continue on processing
		}
	}
	
	private void parseSheetData(Element element, XLSXSheet sheet) throws Exception {
		NodeList nodelist = element.getElementsByTagName("row");
		for (int i=0; i<nodelist.getLength(); ++i) {
			Element rowElement = (Element)nodelist.item(i);
			try {
				// Row numbers in the file are 1-based. For example, r="1" becomes row 0. A missing
				// r makes parseInt fail, which skips the whole row.
				int rowNumber = Integer.parseInt(rowElement.getAttribute("r")) - 1;
				
				NodeList cellList = rowElement.getElementsByTagName("c");
				for (int cellIndex=0; cellIndex<cellList.getLength(); ++cellIndex) {
					Element cellElement = (Element)cellList.item(cellIndex);
					int columnNumber = DecodeColumnNumber(cellElement.getAttribute("r"));
					
					boolean useSharedString = false;
					String type = cellElement.getAttribute("t");
					// A type of "s" means the value is an index into the shared string table, not
					// literal text.
					if (type != null) {
						useSharedString = type.compareToIgnoreCase("s") == 0 ? true : false;
					}
					
					NodeList value = cellElement.getElementsByTagName("v");
					if (value.getLength() > 0) {
						Element valueNode = (Element)value.item(0);
						// An empty v element has no child, and the exception skips the rest of
						// this row; cells already added are kept.
						String cellValue = valueNode.getFirstChild().getNodeValue();
						sheet.addCell(rowNumber, new XLSXCell(_sharedStrings, columnNumber, cellValue, useSharedString));
					}
				}
			} catch (Exception e) {
				// Skip a row that can't be read
			}
		}
	}

	/**
	 * Returns a zero-based column from a cell reference: "B3" gives 1, and "AB3" gives (1)*26 + 1
	 * = 27. Only the first two characters are read, and a one-character reference throws, which
	 * skips its row.
	 */
	private int DecodeColumnNumber(String cellRef) {
		int colNumber = 0;
		if (Character.isLetter(cellRef.charAt(1))) {
			colNumber =
				(Character.toUpperCase(cellRef.charAt(0)) - 'A' + 1) * 26 +
				(Character.toUpperCase(cellRef.charAt(1)) - 'A');
		} else {
			colNumber = Character.toUpperCase(cellRef.charAt(0)) - 'A';
		}
		return colNumber;
	}

	/**
	 * Loads a fixed path and prints every sheet's name and row count and each cell's contents;
	 * getRowAt stores an empty row for each gap it prints.
	 */
	public static void main(String[] args) throws Exception {
		XLSXContentReader xlsxReader = new XLSXContentReader("c:/temp/TestingXLSX.xlsx");
		XLSXWorkbook workbook = xlsxReader.getWorkbook();
		
		for (int sheetIndex = 0; sheetIndex<workbook.getTotalSheets(); ++sheetIndex) {
			XLSXSheet sheet = workbook.getSheetAt(sheetIndex);
			System.out.println("Sheet name is " + sheet.getSheetName());
			System.out.println("Sheet has " + sheet.getTotalRows() + " rows");
			for (int row = 0; row<sheet.getTotalRows(); ++row) {
				XLSXRow rowData = sheet.getRowAt(row);
				System.out.println("  Row " + row + " has " + rowData.getTotalColumns() + " columns");
				
				for (int col=0; col<rowData.getTotalColumns(); ++col) {
					XLSXCell cell = rowData.getCellAt(col);
					System.out.println("    Col " + col + " contains value of \"" + cell.getContents() + "\"");
				}
			}
		}
	}

}
