package org.jxls.transform;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jxls.common.AreaRef;
import org.jxls.common.CellData;
import org.jxls.common.CellRef;
import org.jxls.common.Context;
import org.jxls.common.ImageType;
import org.jxls.common.Size;

/**
 * Main Transformer Interface
 */
public interface Transformer {
    /**
     * Transformation configuration object
     * @param transformationConfig Transformation config to be used during the transform
     */
    void setTransformationConfig(TransformationConfig transformationConfig);
    /**
     * @return transformation config object
     */
    TransformationConfig getTransformationConfig();

    /**
     * Perform transformation
     * @param srcCellRef  Source cell reference
     * @param targetCellRef  Target cell reference
     * @param context  Variable values
     * @param preserveTemplate transformation flag
     */
    void transform(CellRef srcCellRef, CellRef targetCellRef, Context context, boolean preserveTemplate);

    /**
     * Writes out the output stream but does not close it.
     * Allows to continue writing subsequently.
     * @throws IOException if something goes awry
     */
    void writeButNotCloseStream() throws IOException;

    /**
     * Performs all required writing and closes the stream
     * @throws IOException if something goes awry
     */
    void write() throws IOException;

    /**
     * Clean up temporary resources
     */
    void dispose();

    /**
     * @param cellRef Cell reference
     * @param formula Cell's formula
     */
    void setFormula(CellRef cellRef, String formula);

    /**
     * @return All cells containing formulas
     */
    Set<CellData> getFormulaCells();

    /**
     * @param cellRef Cell reference
     * @return Cell data object for the specified cell reference
     */
    CellData getCellData(CellRef cellRef);

    /**
     * @param src Cell reference
     * @return A list of target references for the specified source cell
     */
    List<CellRef> getTargetCellRef(CellRef src);

    /**
     * Clears all Target Cell Refs
     */
    void resetTargetCellRefs();

    /**
     * Removes all cells in the specified area
     * @param targetArea area to be cleared
     */
    void resetArea(AreaRef targetArea);

    /**
     * Clears the cell at the specified location
     * @param cellRef cell location
     */
    void clearCell(CellRef cellRef);

    /**
     * @return A list of cells containing comments
     */
    List<CellData> getCommentedCells();

    /**
     * Add image to the results
     * @param anchor    cell or area reference to anchor the image
     * @param imageBytes image bytes
     * @param imageType  image type
     */
    void addImage(AreaRef anchor, byte[] imageBytes, ImageType imageType);

    /**
     * Add image to the results given the dimensions
     * @param anchor    cell or area reference to anchor the image
     * @param imageBytes image bytes
     * @param imageType  image type
     * @param scaleWidth  width scale ratio
     * @param scaleHeight height scale ratio
     */
    void addImage(AreaRef anchor, byte[] imageBytes, ImageType imageType, Double scaleWidth, Double scaleHeight);

    /**
     * Deletes the specified sheet
     * @param sheet sheet to be deleted
     * @return true if successful
     */
    boolean deleteSheet(String sheet);

    /**
     * Sets the specified sheet as hidden
     * @param sheet  sheet to be hidden
     * @param hidden hidden state
     */
    void setHidden(String sheet, boolean hidden);

    /**
     * Updates the size of the specified row
     * @param sheet sheet name
     * @param row row number to be resized
     * @param gridName Name of the grid
     * @param newSize New row size
     */
    void updateRowHeight(String sheet, int row, String gridName, int newSize);

    /**
     * Adjusts size of the specified table
     * @param tableAreaRef cell or area ref to be resized
     * @param newSize new table size
     */
    void adjustTableSize(CellRef tableAreaRef, Size newSize);

    /**
     * Adds a merged cells region
     * @param cellRef top-left cell
     * @param rowNum row count of the region
     * @param colNum column count of the region
     */
    void mergeCells(CellRef cellRef, int rowNum, int colNum);

    /**
     * @return true if any formula needs to be evaluated prior to writing
     */
    boolean isEvaluateFormulas();

    /**
     * Sets the evaluateFormulas flag to true or false
     * @param evaluateFormulas true or false
     */
    void setEvaluateFormulas(boolean evaluateFormulas);

    /**
     * @return if true, the Transformer writes as much as possible without buffering
     */
    boolean isForwardOnly();

}
