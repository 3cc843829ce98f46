package sample;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Main extends Application {

	private double xOffset = 0;
	private double yOffset = 0;
	protected final String username = System.getProperty("user.name"); //account name
	/**
	 * Ends with the platform's separator; the explorer.exe call in openFileBtn assumes Windows.
	 */
	protected final String BASEPATH = System.getProperty("user.dir") + File.separator; //working directory path
	protected String newFileName;

	//TMP VAR
	protected String line = null;
	protected String filePath = null;
	
	//Colors
	protected final Color lightBlueColor = Color.web("#44B9B1", 1.0); 
	protected final Color darkBlueColor = Color.web("#12343F", 1.0); 

	//LINES
	protected final Line oyLineFile = new Line(0, 0, 0, 20);
	protected final Line oyLineAirflow = new Line(0, 0, 0, 20);
	protected final Line oyLineInterval = new Line(0, 0, 0, 20);
	protected final Line oxLineTop = new Line(0, 0, 550, 0);
	
	//Images
	protected final Image fhnwLogoImg = new Image("images/fhnw_logo.png", 170, 170, false, false);
	
	protected final ImageView fhnwImageView = new ImageView();
	protected Date date = null;

	//Buttons
	protected final Button fileChoserBtn = new Button();	
	protected final Button convertBtn = new Button();
	protected final Button openFileBtn = new Button();
	protected final Button closeAppBtn = new Button();	
	protected final Button minimizeAppBtn = new Button();
	
	//Labels
	final Label subtitleLbl = new Label();
	final Label titleLbl = new Label();
	final Label selectedLbl = new Label();
	final Label selectedFileLbl = new Label();
	final Label messageLbl = new Label();
	final Label airflowLbl = new Label();
	final Label airflowLpmLbl = new Label();
	final Label timeIntervalLbl = new Label();
	final Label timeIntervalSLbl = new Label();
	
	//TextFields
	protected final TextField airflowTextField = new TextField();
	protected final TextField timeIntervalTextField = new TextField();
	
	// Define containers		
	final VBox vboxLeft = new VBox();
	final VBox vboxTop = new VBox();
	final VBox vboxCenter = new VBox();
	final HBox airflowHBox = new HBox();
	final HBox timeIntervalHBox = new HBox();
	final HBox hboxLeft = new HBox();
	final HBox fileHBox = new HBox();
	final HBox hboxTop = new HBox();	
	final HBox hboxAppControls = new HBox();
	final HBox hboxImage = new HBox();
	
	//others
	String[] lines;
	protected final FileChooser fileChooser = new FileChooser();

	@Override public void start(Stage primaryStage) throws Exception {

       BorderPane pane = new BorderPane();
       pane.getStyleClass().add("background_pane");
       primaryStage.setTitle("ExcelConverter v1.0");
	
	   Scene scene = new Scene(pane, 860, 450);
	   scene.setFill(Color.TRANSPARENT);
	   scene.getStylesheets().add("main.css");
		    
	   primaryStage.setScene(scene); 
	   // A transparent style has no system title bar, which is why dragging, minimising and
	   // closing are handled by the controls in hboxTop.
	   primaryStage.initStyle(StageStyle.TRANSPARENT);

		// ########## allow: 1. window movements with mouse dragged ##########
		// 				   2. window minimize with double click on top menu
		hboxTop.setOnMousePressed(new EventHandler<MouseEvent>() {
		    @Override
		    public void handle(MouseEvent event) {
		        // The press position inside the scene is stored, so that dragging keeps the same
		        // point of the window under the cursor.
		        xOffset = event.getSceneX();
		        yOffset= event.getSceneY();
		    }
		});
		
		//move around here
		hboxTop.setOnMouseDragged(new EventHandler<MouseEvent>() {
		    @Override
		    public void handle(MouseEvent event) {
		        // Screen position minus the stored offset gives the new window corner. For
		        // example, grabbing the window at scene x 100 and moving the cursor to screen x
		        // 500 puts the window at x 400.
		        primaryStage.setX(event.getScreenX() - xOffset);
		        primaryStage.setY(event.getScreenY() - yOffset);
		    }
		});
		
		//double click
		hboxTop.setOnMouseClicked(new EventHandler<MouseEvent>() {
		    @Override
		    public void handle(MouseEvent me) {
		      // Only a primary-button double click minimises the window. Single clicks are left to
		      // the press and drag handlers.
		      if (me.getButton().equals(MouseButton.PRIMARY) && me.getClickCount() == 2) {
		            primaryStage.setIconified(true);
		      }
		    }
		});
		
		primaryStage.show();
		
		fileChooser.setTitle("Open Resource File");		
		subtitleLbl.setText("LOW-COST");
		titleLbl.setText("ABSORPTIONSPHOMETER DATA CONVERTER");
		titleLbl.getStyleClass().add("title");
		
		//BUTTON CONFIGURATION
		fileChoserBtn.setText("CHOOSE FILE");
		fileChoserBtn.setMinHeight(30);
		fileChoserBtn.setMinWidth(300);
		fileChoserBtn.getStyleClass().add("choose_file");
		
		convertBtn.setText("CONVERT TO XLSX");	
		convertBtn.setMinHeight(30);
		convertBtn.setMinWidth(300);
		// Converting stays disabled until a file has been read (enableConversionButton), and opening
		// stays disabled until a conversion has finished (enableOpenFileButton).
		convertBtn.setDisable(true);
		convertBtn.getStyleClass().add("convert_file");
		
		openFileBtn.setText("OPEN CONVERTED FILE");	
		openFileBtn.setMinHeight(30);
		openFileBtn.setMinWidth(300);
		openFileBtn.setDisable(true);
		openFileBtn.getStyleClass().add("open_file");
		
		closeAppBtn.setText("X");
		closeAppBtn.getStyleClass().add("close_program");
		
		minimizeAppBtn.setText("_");
		minimizeAppBtn.getStyleClass().add("close_program");		
		
		//fhnw logo
		fhnwImageView.setImage(fhnwLogoImg);
		hboxImage.getChildren().add(fhnwImageView);
		hboxImage.setPadding(new Insets(-20, 0, 30, 40));
		
		oyLineFile.setStrokeWidth(2);
		oyLineFile.setStroke(lightBlueColor);
		oyLineAirflow.setStrokeWidth(2);
		oyLineAirflow.setStroke(lightBlueColor);
		oyLineInterval.setStrokeWidth(2);
		oyLineInterval.setStroke(lightBlueColor);
		
		oxLineTop.setStrokeWidth(3);
		oxLineTop.setStroke(darkBlueColor);	
		
		selectedLbl.setText("none");
		selectedFileLbl.setText("SELECTED FILE ");
		selectedFileLbl.setPrefWidth(100);
		
		//file
		fileHBox.setSpacing(20);
		fileHBox.setPrefHeight(20);
		fileHBox.setAlignment(Pos.CENTER_LEFT);
		fileHBox.getChildren().addAll(selectedFileLbl, oyLineFile,	selectedLbl);
		
		//airflow
		airflowLbl.setText("AIRFLOW ");
		airflowLbl.setPrefWidth(100);
		airflowLpmLbl.setText("[lpm]");
		airflowTextField.setPrefWidth(150);
		airflowTextField.setText("1.70");
		airflowTextField.getStyleClass().add("textfield");
		airflowHBox.setSpacing(20);
		airflowHBox.setAlignment(Pos.CENTER_LEFT);
		airflowHBox.getChildren().addAll(airflowLbl, oyLineAirflow, airflowTextField, airflowLpmLbl);
		
		//timeInterval
		timeIntervalLbl.setText("TIME INTERVAL ");
		timeIntervalLbl.setPrefWidth(100);
		timeIntervalSLbl.setText("[s]");
		timeIntervalTextField.setPrefWidth(150);
		timeIntervalTextField.setText("30");
		timeIntervalTextField.getStyleClass().add("textfield");
		timeIntervalHBox.setSpacing(20);
		timeIntervalHBox.setAlignment(Pos.CENTER_LEFT);
		timeIntervalHBox.getChildren().addAll(timeIntervalLbl, oyLineInterval, timeIntervalTextField, timeIntervalSLbl);

		vboxLeft.setAlignment(Pos.CENTER);
		vboxLeft.getChildren().addAll(fileChoserBtn, convertBtn, openFileBtn, messageLbl);

		// These lines run after primaryStage.show() above, so getHeight and getWidth return
		// the real window size rather than an unset value.
		hboxLeft.setMinHeight(primaryStage.getHeight());
		hboxLeft.setAlignment(Pos.CENTER);
		hboxLeft.getChildren().addAll(vboxLeft);
		
		hboxAppControls.getChildren().addAll(minimizeAppBtn, closeAppBtn);
		hboxAppControls.setAlignment(Pos.BOTTOM_LEFT);
		
		vboxTop.getChildren().addAll(subtitleLbl, titleLbl, oxLineTop);
		// The top bar is stretched to the window width so that the whole strip can be used to drag
		// the window.
		hboxTop.setMinWidth(primaryStage.getWidth());
		hboxTop.setAlignment(Pos.BOTTOM_LEFT);
		hboxTop.setSpacing(200);
		hboxTop.setPadding(new Insets(20, 20, 20, 20));
		hboxTop.getChildren().addAll(vboxTop, hboxAppControls);
		
		//center content
		vboxCenter.setSpacing(5);
		vboxCenter.setPadding(new Insets(5, 5, 5, 80));
		vboxCenter.setAlignment(Pos.CENTER_LEFT);
		vboxCenter.getChildren().addAll(hboxImage, fileHBox, airflowHBox, timeIntervalHBox);
			
		pane.setTop(hboxTop);
		pane.setLeft(vboxLeft);
		pane.setCenter(vboxCenter);
		
		BorderPane.setMargin(vboxLeft, new Insets(10, 10, 10, 40));
		BorderPane.setMargin(vboxTop, new Insets(10, 10, 10, 40));
		BorderPane.setAlignment(vboxCenter, Pos.CENTER);
			
		setBindings();
		setEventActions(primaryStage);
	}
	
	public void copyExcelFile(String newFileName) throws IOException {
				
		FileSystem system = FileSystems.getDefault();
		// The template must be in the working directory that the program was started from.
		Path original = system.getPath(this.BASEPATH + "Vorlage_V0.xlsx");
		Path target = system.getPath(this.BASEPATH + newFileName + ".xlsx");

		try {
			// Converting the same input file again replaces the earlier .xlsx. A failed copy is
			// printed and passed on, so the conversion stops instead of using an old target file.
			Files.copy(original, target, StandardCopyOption.REPLACE_EXISTING);//REPLACE_EXISTING: if file already exists we replace it
		} catch (IOException ex) {
			System.out.println("ERROR");
			throw ex;
		}		
	}
	
	public void setBindings() {	
	}

	public void setEventActions(Stage primaryStage) {

		closeAppBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				// Closing the window from this button ends the whole JVM with status 0.
				System.exit(0);
			}
		});
		
		minimizeAppBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
	        @Override public void handle(MouseEvent me) {
	            primaryStage.setIconified(true);
	        }
	    });	
		
		fileChoserBtn.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override public void handle(ActionEvent e) {
				
				File file = fileChooser.showOpenDialog(primaryStage);
				if (file == null) {
					return; // dialog cancelled
				}
				filePath = file.toString();
				
				messageLbl.setText("");
				BufferedReader in  = null;
				try {
					in  = new BufferedReader(new FileReader(filePath));
					String newFilePath;
					
					// shorten long paths for display
					if(filePath.length() > 35) {
						newFilePath = filePath;
						while(newFilePath.length() > 35)
							newFilePath = newFilePath.substring(newFilePath.length() / 4);
						selectedLbl.setText("..." + newFilePath);
					} else {
						selectedLbl.setText(filePath);
					}
				
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
					// nothing to read: show why, and convert nothing until a readable file is chosen
					messageLbl.setText(String.valueOf(ex));
					convertBtn.setDisable(true);
					return;
				} 
				
				try {
					// The first line is the header. Every later line is appended after a "//"
					// marker, so the whole file becomes one string that the CONVERT handler splits
					// back into rows.
					line = in.readLine();//read the first header line
					String readline;
										
					while ((readline = in.readLine()) != null) {//read till end of file
						line += "//" + readline; // join all rows with "//" as row separator
					}

					in.close();	
					// Commas become semicolons so that each row can later be split into columns on
					// ";".
					line = line.replace(",", ";");
					lines = line.split("//");
					enableConversionButton();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
		
		
		convertBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {

				newFileName = getFileName(filePath);
				FileInputStream fis = null;
				XSSFWorkbook workbook = null;
				
				try {
					copyExcelFile(newFileName);
					
					//open the copied template
					fis = new FileInputStream(new File(BASEPATH + newFileName + ".xlsx"));
					messageLbl.setText("\n Open file...");
					
					//create Workbook instance holding reference to .xlsx file
					workbook = new XSSFWorkbook(fis);
						
					//get first/desired worksheet from the workbook
					XSSFSheet sheet = workbook.getSheetAt(0);
					messageLbl.setText("\n Open worksheet...");
					
					// Rebuilds the rows from line, into a local array that hides the field of the
					// same name.
					line = line.replace(",", ";");
					String[] lines = line.split("//");

					messageLbl.setText("\n Modify data...");
					String airflow = airflowTextField.getText();
					
					if (airflow != null && !airflow.equals("")) {
						// The airflow must be a decimal number such as 1.70. If it cannot be
						// parsed, the whole conversion stops in the catch at the end of this handler.
						double airflowValue = Double.parseDouble(airflow);
						// The template must already hold row 1 and cell M1, because POI's getRow
						// and getCell return null for rows and cells that do not exist.
						XSSFRow airflowRow = sheet.getRow(0);
						XSSFCell airflowCell = airflowRow.getCell(12); // M1
						airflowCell.setCellValue(airflowValue);
					}
					
					messageLbl.setText("\n Insert airflow...");
					String timeInterval = timeIntervalTextField.getText();
					if (timeInterval != null && !timeInterval.equals("")) {
						// The time interval must be a whole number of seconds. For example, "30"
						// is accepted but "30.5" is rejected.
						int timeIntervalValue = Integer.parseInt(timeInterval);
						// Row index 7, cell 12 is spreadsheet cell M8.
						XSSFRow timeIntervalRow = sheet.getRow(7);
						XSSFCell timeIntervalCell = timeIntervalRow.getCell(12); // M8
						timeIntervalCell.setCellValue(timeIntervalValue);
					}

					messageLbl.setText("\n Insert timeinterval...");
									
					messageLbl.setText("\n Insert data...");
					
					// Row index 10 is spreadsheet row 11. The template's rows above it are left
					// alone, except M1 and M8.
					int currentRow = 10;
					int currentColomn = 0;
											
					for(int i = 0; i < lines.length; i++)	{
						//must know what row you are currently on
						//if colomn values match column length you read to the next row
						XSSFRow row1 = sheet.getRow(currentRow);
						if (row1 == null) {
							row1 = sheet.createRow(currentRow);
						}
						String[] lineColumns = lines[i].split(";");
						XSSFCell cell1 = row1.getCell(currentColomn);
											
						for (int j = 0; j < lineColumns.length; j++) {
							
							cell1 = row1.getCell(currentColomn);
							if (cell1 == null) {
								cell1 = row1.createCell(currentColomn);
							} else {
								cell1.setCellFormula(cell1.getCellFormula());
							}

							// In every data row (not the header), the first column holds a quoted
							// timestamp of the form year/month/day time. It is rewritten as
							// day.MM.year time so that the pattern below can parse it.
							if(i != 0 && j == 0)
							{
								//add Datetime to Date cell
								reformatDATECell(workbook, sheet, cell1);
								// strip the surrounding quotes
								lineColumns[0] = lineColumns[j].substring(1, lineColumns[j].length() - 1);
								
								// reorder year/month/day to day.month.year
								String[] seperatedDate = lineColumns[0].split(" ");
								String[] correctedDate = seperatedDate[0].split("/");
									// Only the month is padded to two digits. The day is left as
									// it is, and the parser still accepts one digit for dd. For
									// example, a month of 3 becomes 03.
									if(Integer.parseInt(correctedDate[1]) < 10) correctedDate[1] = "0"+correctedDate[1];
								lineColumns[0] = correctedDate[2] + "." + correctedDate[1] + "." + correctedDate[0] + " " + seperatedDate[1];
												
								SimpleDateFormat DateFor = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
								date = DateFor.parse(lineColumns[j]);

								cell1.setCellValue(date);
							} else {
								// Every data column after the date must be an integer. Any other
								// text makes parseInt throw, and the catch at the end of this handler
								// shows that exception in messageLbl. The header row is written as
								// plain text.
								if(i != 0) cell1.setCellValue(Integer.parseInt(lineColumns[j])); // write [j] to column_j
								else cell1.setCellValue(lineColumns[j]); // write [j] to column_j
							}

							currentColomn++;
						}
						
						currentRow++; // after read line, we set the currentRow to next row
						currentColomn = 0; 
					}
					
					// The input stream is closed before the FileOutputStream below opens the same file for
					// writing, because the output stream replaces the file that the workbook was read from.
					fis.close(); //FIRST CLOSE THE IMPUT STREAM
					
					//write our AND CLOSE OUTPUT STREAM

					FileOutputStream fos = new FileOutputStream(new File(BASEPATH + newFileName + ".xlsx"));
					workbook.write(fos);
							
					fos.close();
					// Formulas in the template are not recalculated here. The user is told to
					// force a full recalculation in the spreadsheet program.
					messageLbl.setText("\nFile conversion DONE\n\nMake sure to press CTRL + ALT + SHIFT + F9\nto validate your the formulas");					
					enableOpenFileButton();
					
				} catch (Exception ex) {
					ex.printStackTrace();
					messageLbl.setText(String.valueOf(ex));
				} finally {
					// also when the conversion failed, so that the target file is not held open
					IOUtils.closeQuietly(fis);
					IOUtils.closeQuietly(workbook);
				}
			}
		});	
		
		
		openFileBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
						
				try {
					// explorer /select opens the folder with the converted file highlighted. This
					// depends on newFileName, which is only set once a conversion has run.
					Runtime.getRuntime().exec("explorer.exe /select," + BASEPATH + newFileName + ".xlsx");
					
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});	
		
		
	}
	
	public void enableConversionButton() {

		convertBtn.setDisable(false);
		
	}
	
	public void enableOpenFileButton() {

		openFileBtn.setDisable(false);
		
	}

    /**
     * Loads the converted workbook and prints the evaluated value of the formula in I12. Nothing
     * is printed if that cell is missing, and a missing row 12 is reported through the catch.
     */
    public void evaluateCellValues(String fileName) {

		  try {
			  new FileInputStream(BASEPATH + fileName + ".xlsx");
		      Workbook wb = new XSSFWorkbook(BASEPATH + fileName + ".xlsx");
		      Sheet sheet = wb.getSheetAt(0);
		      FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
		      CellReference cellReference = new CellReference("I12");
		      Row row = sheet.getRow(cellReference.getRow());
		      Cell cell =row.getCell(cellReference.getCol());
		      if(cell!=null) {
		         switch(evaluator.evaluateFormulaCell(cell)) {
		            case Cell.CELL_TYPE_BOOLEAN:
		               System.out.println(cell.getBooleanCellValue());
		               break;
		            case Cell.CELL_TYPE_NUMERIC:
		               System.out.println(cell.getNumericCellValue());
		               break;
		            case Cell.CELL_TYPE_STRING:
		               System.out.println(cell.getStringCellValue());
		               break;
		            case Cell.CELL_TYPE_ERROR:
		               System.out.println(cell.getErrorCellValue());
		               break;
		         }
		      }
		   } catch(Exception e) {
		       e.printStackTrace();
	    }
    }
    
    /**
     * Every call creates a new CellStyle in the workbook, one for each data row.
     */
    public void reformatDATECell(Workbook workbook, Sheet sheet, Cell cell) {

    	CellStyle cellStyle = workbook.createCellStyle();
        CreationHelper createHelper = workbook.getCreationHelper();
        
        short dateFormat = createHelper.createDataFormat().getFormat("mm.dd.yyyy hh:mm:ss");
        cellStyle.setDataFormat(dateFormat);

        cell.setCellStyle(cellStyle);

    }


	public String getFileName(String filePath){
		// The path is split on backslashes or slashes and everything from the first dot onward is
		// dropped. For example, C:\data\run1.csv and /data/run1.csv give run1, and a.b.csv gives a.
		String[] splitPath = filePath.split("[\\\\/]");
		String fileName = splitPath[splitPath.length - 1];
		return fileName.split("\\.")[0];
	}
	
	public static void main(String[] args) {
		launch(args);
	}

}
