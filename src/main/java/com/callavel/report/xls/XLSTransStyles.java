/*
 * Converts a workbook's style map into an RDL styles element, writing one style element per map
 * entry. Comments on the first sheet's top-left cell set two instance flags before any style is
 * written. override-print drops the background and every border, and custom-bottom-border adds
 * bottom borders, which are otherwise left out. Right borders are never written.
 */
package com.callavel.report.xls;

import com.callavel.report.ReportConstants;
import com.callavel.xls.Cell;
import com.callavel.xls.CellBorder;
import com.callavel.xls.CellStyle;
import com.callavel.xls.Workbook;

import java.util.HashMap;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * 样式转换器
 */
public class XLSTransStyles {
	/**
	 * Both flags are only ever set to true, never back to false, so once set they stay in force if
	 * the same instance converts another workbook.
	 */
	private boolean overridePrint  = false;  // 首个单元格备注 override-print：不输出背景与边框
	private boolean customBottomBorder  = false;   // 首个单元格备注 custom-bottom-border：输出下边框
	
    /**
     * 依据样式集转换
     * @param book 工作簿
     * @param stylesParent 转换结果节点
     */
    public void transform(Workbook book, Element stylesParent) {
        Element styles = stylesParent.addElement(new QName("styles", ReportConstants.NS_RDL));
        
        HashMap styleMap = book.getStyles();
        
        Object[] keys = styleMap.keySet().toArray();
        
        // Flags are read before the loop because the attribute methods consult them for every
        // style; a missing top-left cell leaves them unchanged.
        Cell cell = book.getSheet(0).getCell(0, 0);
        if(cell != null){
        	String value = cell.getValueByComment("override-print");
        	if(value != null){
        		overridePrint = true;
        	}
        	value = cell.getValueByComment("custom-bottom-border");
        	if(value != null){
        		customBottomBorder = true;
        	}
        }
        
        for (int i = 0; i < keys.length; i++) {
            // Map keys are taken as strings and values as CellStyle; the id attribute comes from
            // the style itself, not from the key.
            String styleKey = (String)keys[i];
            Element style = styles.addElement(new QName("style", ReportConstants.NS_RDL));
            
            CellStyle excelStyle = (CellStyle) styleMap.get(styleKey);
            style.addAttribute("id", excelStyle.getId());
            addStyleAttributes(style, excelStyle);
        }
    }
    
    /**
     * 添加样式属性
     * @param currentStyle 当前节点样式
     * @param excelStyle  Excel样式
     */
    private void addStyleAttributes(Element currentStyle, CellStyle excelStyle) {
        if(excelStyle != null) {
            currentStyle.addAttribute("text-align", excelStyle.getHAlign());
            
            String align = excelStyle.getVAlign();
            // Vertical center is renamed middle, in any letter case; other values pass through
            // unchanged.
            currentStyle.addAttribute("vertical-align", 
            		("center".equalsIgnoreCase(align))? "middle": align);
            
            currentStyle.addAttribute("vertical-text", excelStyle.getVerticalText());
            currentStyle.addAttribute("wrap-text", excelStyle.getWrapText());
            
            currentStyle.addAttribute("font-family", excelStyle.getFontName());
            currentStyle.addAttribute("font-size", excelStyle.getFontSize());
            currentStyle.addAttribute("color", excelStyle.getFontColor());
            if(excelStyle.getBold()) {
                currentStyle.addAttribute("bold", "true");
            }
            if(excelStyle.getItalic()) {
                currentStyle.addAttribute("italic", "true");
            }
            if(excelStyle.getUnderline()) {
                currentStyle.addAttribute("underline", "true");
            }
            
            if(!overridePrint){
	            currentStyle.addAttribute("background-color",  excelStyle.getBgColor());
	            currentStyle.addAttribute("background-pattern", excelStyle.getPattern());
            }
            currentStyle.addAttribute("format", excelStyle.getFormat());
            // Every style gets overflow hidden.
            currentStyle.addAttribute("overflow", "hidden");
        }
        
        if(excelStyle != null) {
            CellBorder topBorder = excelStyle.getTopBorder();
            if(topBorder != null) {
                addBorderAttributes(currentStyle, "border-top", topBorder);
            }
            CellBorder leftBorder = excelStyle.getLeftBorder();
            if(leftBorder != null) {
                addBorderAttributes(currentStyle, "border-left", leftBorder);
            }
            // The bottom border is written only when the flag is on.
            if(customBottomBorder){
	            CellBorder bottomBorder = excelStyle.getBottomBorder();
	            if(bottomBorder != null) {
	            	addBorderAttributes(currentStyle, "border-bottom", bottomBorder);
	            }
            }
            CellBorder diagonalLeftBorder = excelStyle.getDiagonalLeft();
            if (diagonalLeftBorder != null) {
                addBorderAttributes(currentStyle, "diagonalLeft", diagonalLeftBorder);
            }
            CellBorder diagonalRightBorder = excelStyle.getDiagonalRight();
            if (diagonalRightBorder != null) {
                addBorderAttributes(currentStyle, "diagonalRight", diagonalRightBorder);
            }
        }
    }
    
    private void addBorderAttributes(Element currentStyle, String name, CellBorder excelBorder){
        // Under override-print no border attributes are written at all.
        if (excelBorder != null && !overridePrint) {
            int weight = excelBorder.getWeight();
            String lineStyle = excelBorder.getLineStyle();
            String color = excelBorder.getColor();
            // Weight becomes a pixel width, so weight 2 gives 2px.
            currentStyle.addAttribute(name + "-width", String.format("%dpx", weight));
            currentStyle.addAttribute(name + "-style", lineStyle);
            // This applies only when a line style exists; with neither a color nor a style, null
            // is passed on as the color.
            if (color == null && lineStyle != null) {
                color = "#000000";
            }
            //默认为黑色
            currentStyle.addAttribute(name + "-color", color);
        }
    }
}
