/*
 * Converts an xls workbook into an RDL report document. The file is read and analysed first, then
 * the model, layout-set and content-set children of the report element are built from the first
 * sheet and the workbook's styles. Collapsible merged cells are then copied into the rows they
 * span. Each bottom or right border is copied onto the neighbouring cell as a top or left border
 * by cloning styles under new ids, and the styles are then re-sorted by id. Any exception is
 * printed and rethrown as XLSTransformException carrying the original message.
 */
package com.callavel.report.edit;

import com.callavel.report.ReportConstants;
import com.callavel.report.xls.XLSTransLayout;
import com.callavel.report.xls.XLSTransModel;
import com.callavel.report.xls.XLSTransStyles;
import com.callavel.report.xls.XLSTransformException;
import com.callavel.xls.Cell;
import com.callavel.xls.CellBorder;
import com.callavel.xls.CellStyle;
import com.callavel.xls.Workbook;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

public class XLSEditTransformer
{
    public static Document transform(String xlsFile, String datasetsMapping, Element fieldsMapping) {
        // Try-with-resources closes the file stream once the document is built or an error is
        // thrown.
        try (FileInputStream is = new FileInputStream(xlsFile)) {
            Workbook wb = new Workbook(is);
            transformWorkBook(wb, datasetsMapping);
            return transform(wb, fieldsMapping);
        } catch (Exception e) {
            e.printStackTrace();
            throw new XLSTransformException(e.getMessage());
        }
    }

    public static void transformWorkBook(Workbook wb, String datasetsMapping) {
        new EditReportXLSAnalyse(wb).transformer();
    }

    public static Document transform(Workbook wb, Element fieldsMapping) {
        try {
            Document doc = DocumentFactory.getInstance().createDocument();
            Element rep =  doc.addElement(new QName("report", ReportConstants.NS_RDL));
            Element mode = rep.addElement(new QName("model", ReportConstants.NS_RDL));
            // Order matters because applyCellStyles reads the styles child of contentSet and the
            // table cells. It must therefore run after both the styles and content transforms.
            new XLSTransModel().transform(wb.getSheet(0), mode, fieldsMapping);
            Element layoutSet =  rep.addElement(new QName("layout-set", ReportConstants.NS_RDL));
            new XLSTransLayout().transform(wb, layoutSet);
            Element contentSet = rep.addElement(new QName("content-set", ReportConstants.NS_RDL));
            new XLSTransStyles().transform(wb, contentSet);
            new XLSEditTransContent().transform(wb.getSheet(0), contentSet, fieldsMapping);
            
            boolean collapse = contentSet.selectNodes("//rdl:table-cell[@collapse='true']").size() > 0;
            if (collapse) {
                collapseMergedCells(contentSet);
            }
            applyCellStyles(wb, contentSet);
            return doc;
        } catch (Exception e) {
            e.printStackTrace();
            throw new XLSTransformException(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static void collapseMergedCells(Element model) {
        // Only cells with a numeric rowspan are handled. A non-numeric value throws
        // NumberFormatException, which surfaces as XLSTransformException.
        List<Element> cells = (List<Element>) model.selectNodes("//rdl:table-cell[@collapse='true']");

        for (Element cell : cells) {
            if (cell.attribute("rowspan") == null) {
                continue;
            }
            // The row id "R5" yields rowPos 5. With rowspan 3, the cell is cloned into rows R6 and
            // R7 at the same position, and because rowspan and collapse are removed first, the
            // copies carry neither attribute. The leading // makes each row lookup search the
            // whole document rather than only body.
            Element body = cell.getParent().getParent();
            int rowCount = Integer.valueOf(cell.attributeValue("rowspan")).intValue();
            cell.remove(cell.attribute("rowspan"));
            cell.remove(cell.attribute("collapse"));
            int colPos = cell.getParent().elements().indexOf(cell);
            int rowPos = Integer.valueOf(
                    cell.getParent().attributeValue("id").substring(1, cell.getParent().attributeValue("id").length()))
                    .intValue();
            for (int i = 1; i < rowCount; i++) {
                int row = rowPos + i;
                Element mergeRow = (Element) body.selectSingleNode("//rdl:table-row[@id='R" + row + "']");
                if (mergeRow != null) {
                    Element copyCell = (Element) cell.clone();
                    copyCell.addAttribute("id", "R" + row + copyCell.attributeValue("column"));
                    mergeRow.elements().add(colPos, copyCell);
                }
            }
        }
    }
    
    private static void applyCellStyles(Workbook wb, Element model) {
        HashMap m = wb.getStyles();
        HashMap cellstyles = new HashMap();
        boolean overridePrint = false;
        Cell cell = wb.getSheet(0).getCell(0, 0);
        // The override-print directive is read only from the comment of the first cell of the
        // first sheet. When it is set, styles are still cloned but no border attributes are
        // written.
        if ((cell != null) && (cell.getValueByComment("override-print") != null)) {
            overridePrint = true;
        }

        Set<String> set = m.keySet();
        Iterator key = set.iterator();
        // Each style is processed for its right border and then its bottom border. cellstyles maps
        // a cell id to the newest cloned style id, so later borders build on earlier clones. For
        // example, R2C3 first gets a left border from R2C2, and the top border from R1C3 then
        // starts from that clone.
        while (key.hasNext()) {
            String styleKey = (String)key.next();
            CellStyle cs = (CellStyle)m.get(styleKey);
            propagateBorders(model, cs, false, cellstyles, overridePrint);
            propagateBorders(model, cs, true, cellstyles, overridePrint);
        }
        // New styleIDs are written only after all propagation, so the styleID lookups in
        // propagateBorders see the original assignments.
        key = cellstyles.keySet().iterator();
        while (key.hasNext()) {
            String cellName = (String)key.next();
            Element e = (Element)model.selectSingleNode("//rdl:table-cell[@id='" + cellName + "']");
            
            if (e != null) {
                e.addAttribute("styleID", (String)cellstyles.get(cellName));
            }
        }
        sortStyleElements(model);
    }

    private static void sortStyleElements(Element model) {
        Element styleset = model.element(new QName("styles", 
                ReportConstants.NS_RDL));
        // Each style element is cloned and removed, then added back in sorted order.
        Element[] array = new Element[styleset.elements().size()];
        int index = 0;
        for (Iterator<Element> it = styleset.elements().iterator(); it.hasNext(); ) {
            Element ele = it.next();
            array[index] = ((Element) ele.clone());
            styleset.remove(ele);
            index++;
        }
        sortElementsById(array);
        if ((array != null) && (array.length > 0)) {
            for (Element ele : array) {
                styleset.add(ele);
            }
        }
    }
    
    private static void sortElementsById(Element[] array) {
        // A bubble sort in descending order that compares ids as strings rather than numbers. "3",
        // "12" and "-5" end up as "3", "12", "-5".
        for (int i = 0; i < array.length; i++)
            for (int j = array.length - 1; j > i; j--) {
                String valueA = array[j].attributeValue("id");
                String valueB = array[(j - 1)].attributeValue("id");
                if (valueA.compareTo(valueB) > 0) {
                    Element te = array[j];
                    array[j] = array[(j - 1)];
                    array[(j - 1)] = te;
                }
            }
    }

    @SuppressWarnings("unchecked")
	private static void propagateBorders(Element model, CellStyle style, boolean bottom, HashMap<String, String> cellstyles, boolean overridePrint) {
        // A bottom border is copied to the cells below the span, and a right border to the cells
        // to its right.
        CellBorder b = bottom ? style.getBottomBorder() : style.getRightBorder();
        if (b != null) {
            List<Element> cells = (List<Element>) model.selectNodes("//rdl:table-cell[@styleID='" + style.getId() + "']");

            for (Iterator<Element> it = cells.iterator(); it.hasNext(); ) {
                Element cell = it.next();
                int rowspan = 1;
                String row = cell.attributeValue("rowspan","1");
                // A span containing R or C after its first character is a repeat ID set by addCell
                // and is counted as 1.
                if ((row.indexOf("R") > 0) || (row.indexOf("C") > 0)) {
                    rowspan = 1;
                } else {
                    rowspan = Integer.valueOf(row).intValue();
                }
                int colspan = 1;
                String col = cell.attributeValue("colspan","1");
                if ((col.indexOf("R") > 0) || (col.indexOf("C") > 0)) {
                    colspan = 1;
                } else {
                    colspan = Integer.valueOf(col).intValue();
                }
                String id = cell.attributeValue("id");
                // An id such as "R4C2" gives row 4 and column 2. With rowspan 2 and colspan 3, a
                // bottom border goes to R6C2, R6C3 and R6C4, while a right border goes to R4C5 and
                // R5C5.
                int rowIndex = parseRowIndex(id);
                int colIndex = parseColIndex(id);
                int j;
                if (bottom) {
                	for(j = 0;j < colspan;j++){
                		cloneStyleForCell("R" + (rowIndex + rowspan) + "C" + (colIndex + j), model, style, cellstyles, bottom, b, overridePrint); 
                	}
                }else {
                    for (j = 0; j < rowspan; j++)
                        cloneStyleForCell("R" + (rowIndex + j) + "C" + (colIndex + colspan), model, style, cellstyles, bottom, b, overridePrint);
                }               
            }
        }
    }

    private static int parseColIndex(String name) {
        String s = name.substring(name.indexOf("C") + 1, name.length());
        return Integer.valueOf(s).intValue();
    }

    private static int parseRowIndex(String name) {
        String s = name.substring(name.indexOf("R") + 1, name.indexOf("C"));
        return Integer.valueOf(s).intValue();
    }

    @SuppressWarnings("unchecked")
	private static void cloneStyleForCell(String cellID, Element model, CellStyle style, HashMap<String, String> cellstyles, boolean bottom, CellBorder border, boolean overridePrint) {
        Element styleEle = null;
        Element styleset = model.element(new QName("styles", 
                ReportConstants.NS_RDL));
        String att = null;
        // A bottom border becomes the top border of the cell below, and a right border becomes the
        // left border of the cell to the right.
        if (bottom)
            att = "border-top";
        else {
            att = "border-left";
        }
        Element cell = (Element)model.selectSingleNode("//rdl:table-cell[@id='" + cellID + "']");
        // Target ids with no matching cell, such as those past the last row or column, are
        // ignored.
        if (cell != null) {
            String styleID = cell.attributeValue("styleID");
            if (styleID != null) {
                // The clone starts from the cell's original style. If the cell has already
                // received a clone during this pass, that clone is used as the base instead.
                styleEle = (Element)styleset.selectSingleNode("//rdl:style[@id='" + styleID + "']").clone();
                String cellstyle = cellstyles.get(cell.attributeValue("id"));
                if (cellstyle != null) {
                    styleEle = (Element)styleset.selectSingleNode("//rdl:style[@id='" + cellstyle + "']").clone();
                }
                // The new id is a random int, which can be negative, and it becomes the cell's
                // entry in cellstyles.
                String id = String.valueOf(new Random().nextInt());
                styleEle.attribute("id").setValue(id);
                styleset.add(styleEle);
                if (!overridePrint) {
                    writeBorderAttributes(styleEle, att, border);
                }
                cellstyles.put(cell.attributeValue("id"), id);
            } else {
                // A cell without a styleID copies its earlier clone if it has one, or otherwise
                // gets a new empty style.
                String cellstyle = cellstyles.get(cell.attributeValue("id"));
                if (cellstyle != null) {
                    Element ele = (Element)styleset.selectSingleNode("//rdl:style[@id='" + cellstyle + "']").clone();
                    styleset.add(ele);
                    styleEle = ele;
                } else {
                    styleEle = styleset.addElement(new QName("style", 
                            ReportConstants.NS_RDL));
                }
                String id = String.valueOf(new Random().nextInt());
                styleEle.addAttribute("id", id);
                if (!overridePrint) {
                    writeBorderAttributes(styleEle, att, border);
                }
                cellstyles.put(cell.attributeValue("id"), id);
            }
        }
    }

    private static void writeBorderAttributes(Element style, String name, CellBorder b) {
        if (b != null) {
            int weight = b.getWeight();
            String line = b.getLineStyle();
            String colorValue = b.getColor();
            // The weight is written in pixels, so 2 becomes "2px". The colour falls back to
            // "#000000" only when a line style is present.
            style.addAttribute(name + "-width", String.format("%dpx", new Object[] { Integer.valueOf(weight) }));
            style.addAttribute(name + "-style", line);
            if ((colorValue == null) && (line != null)) {
                colorValue = "#000000";
            }
            style.addAttribute(name + "-color", colorValue);
        }
    }
}
