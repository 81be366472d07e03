package net.privozo.ui.widget;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import net.privozo.dnd.DefaultStringDrop;
import net.privozo.dnd.DropLocationInfo;
import net.privozo.dnd.FileDrop;
import net.privozo.dnd.FileListTransferHandler;
import net.privozo.dnd.StringDrop;
import net.privozo.io.FileUtil;
import net.privozo.io.LnkInfo;
import net.privozo.io.SuffixFileFilter;
import net.privozo.ui.FileChooserFactory;

/**
 * A Swing component for entering a file or directory path, with a browse button.
 */
public class FileSpecWidget extends JPanel {
  public enum Mode {
    InputFile(JFileChooser.FILES_ONLY),
    OutputFile(JFileChooser.FILES_ONLY),
    Directory(JFileChooser.DIRECTORIES_ONLY),
    ;
    public final int fileSelectionMode;
    private Mode(int fs) { fileSelectionMode = fs; }
    private static final String NO_FILE_SUPPLIED = "No file supplied";
    /**
     * Only the file versus directory kind is checked. A path that does not exist passes in both
     * file modes, but fails in Directory mode because isDirectory() is false.
     */
    public boolean isValid(File filepath) {
      return null == getWhyNotValid(filepath);
    }
    public String getWhyNotValid(File filepath) {
      if(null == filepath) {
        return NO_FILE_SUPPLIED;
      }
      if(Mode.Directory == this && !filepath.isDirectory()) {
        return "Not a directory";
      }
      if(Mode.Directory != this && filepath.isDirectory()) {
        return "Need a file, not a directory";
      }
      return null;
    }
  }
  private Action browseAction = new AbstractAction("Browse...") {
    @Override
    public void actionPerformed(ActionEvent evt) {
      final JFileChooser chooser;
      // Without a tag a new chooser is built on each browse, so lastDirectory is what carries the
      // starting folder from one browse to the next.
      if(null == fileChooserTag) {
        chooser = new JFileChooser();
        chooser.setFileSelectionMode(mode.fileSelectionMode); // Forces choosing files or directories as specified by the mode
      } else { // If the tag is provided, the factory supplies the chooser
        if(Mode.InputFile == mode) {
          chooser = fileChooserFactory.getInputFileChooser(fileChooserTag);
        } else if(Mode.OutputFile == mode) {
          chooser = fileChooserFactory.getOutputFileChooser(fileChooserTag);
        } else if(Mode.Directory == mode) {
          chooser = fileChooserFactory.getDirectoryChooser(fileChooserTag);
        } else {
          // None of the current Mode constants reach this branch; it stops a new constant from
          // continuing with no chooser.
          throw new RuntimeException("Unsupported mode: " + mode);
        }
      }
      if(lastDirectory != null) {
        chooser.setCurrentDirectory(lastDirectory);
      }
      if(fileFilters != null && !fileFilters.isEmpty()) {
        for(FileFilter ff : fileFilters) {
          chooser.addChoosableFileFilter(ff);
        }
        // Start with the first filter.
        chooser.setFileFilter(fileFilters.get(0));
      } else {
        // No filters here, so clear any filter already set on the chooser.
        chooser.setFileFilter(null);
      }
      int rc;
      // Folders get a custom approve label because the stock open and save dialogs have no folder
      // wording. Any given approveButtonText overrides the stock label in every mode.
      if(null != approveButtonText || Mode.Directory == mode) {
        String at = approveButtonText;
        if(null == at) {
          at = "Use Folder";
        }
        rc = chooser.showDialog(dialogParent, at);
      } else {
        if(Mode.InputFile == mode) {
          rc = chooser.showOpenDialog(dialogParent);
        } else if(Mode.OutputFile == mode) {
          rc = chooser.showSaveDialog(dialogParent);
        } else {
          throw new RuntimeException("Unsupported mode: " + mode);
        }
      }
      if(JFileChooser.APPROVE_OPTION == rc) {
        File f = chooser.getSelectedFile();
        // The filter is recorded on every approval, even with no file chosen. getFile() later uses
        // it to decide whether to append a suffix to typed text.
        selectedFileFilter = chooser.getFileFilter();

        if(f != null) {
          if(Mode.Directory == mode) {
            lastDirectory = f; // getSelectedFile() returns the directory
            filepath.setText(f.getPath()); // No trailing separator for a chosen folder
          } else { // This is a file
            lastDirectory = f.getParentFile();
            // Only file modes get the suffix. lastDirectory is taken beforehand, so it is not
            // affected by the suffix.
            f = _applySelectedFileFilterSuffix(f);
            filepath.setText(f.getPath());
          }
        }
      }
    }
  };
  private final PromptTextField filepath;
  private FileChooserFactory fileChooserFactory;
  private Function<File,File> droppedFileTransformer;
  private String fileChooserTag;
  private FileDrop fileDrop = new FileDrop() {
    @Override
    public void dropFiles(Component comp, List<File> droppedFiles, DropLocationInfo dli) {
      // Drops handled by this transfer handler on any other component are ignored.
      if(comp == filepath) {
        for(File f: droppedFiles) {
          // Convert a MS link to real location
          if(FileUtil.isMicrosoftWindowsShortcut(f)) {
            // The shortcut is resolved first, so the transformer sees the linked target rather
            // than the shortcut file.
            f = new File(new LnkInfo(f).getLinkedPath());
          }
          // Allow user to transform the dropped file
          if(null != droppedFileTransformer) {
            f = droppedFileTransformer.apply(f);
          }
          // A transformer can reject a dropped file by returning null.
          if(null == f) { // If null, try the next dropped file
            continue;
          }
          // In Directory mode a dropped plain file is replaced by its parent folder.
          if(Mode.Directory == mode) {
            // Make sure this is a directory
            if(f.isFile()) {
              f = f.getParentFile();
            }
            filepath.setText(f.getPath());
          } else { // If we want a file...
            // Is this file actually a directory?
            if(f.isDirectory()) {
              // End a directory with a separator
              filepath.setText(f.getPath() + File.separatorChar);
              lastDirectory = f; // This is now the directory, not the file
            } else {
              filepath.setText(f.getPath());
              lastDirectory = f.getParentFile();
            }
          }
          // Only the first dropped file that survives the steps above is used; the rest are
          // ignored.
          break;
        }
      }
    }
  };
  private final StringDrop stringDrop;
  private final FileListTransferHandler fileListTransferHandler;
  private File lastDirectory;
  private final List<? extends FileFilter> fileFilters;
  private Mode mode;
  private final JComponent promptComponent; // Like a label or something to the left of the text field
  private Component dialogParent;
  private String approveButtonText;
  private FileFilter selectedFileFilter;
  
  /**
   * Prompt is optional and used as a placeholder in the filepath textfield.
   * @param prompt
   * @param mode 
   */
  public FileSpecWidget(final Component dialogParent, final JComponent promptComponent, final String prompt, FileChooserFactory fileChooserFactory, final String fileChooserTag, final Mode mode) {
    // With no filters, browsing clears any filter already set on the chooser.
    this(dialogParent, promptComponent, prompt, fileChooserFactory, fileChooserTag, mode, (List<? extends FileFilter>)null);
  }
  
  public FileSpecWidget(final Component dialogParent, final JComponent promptComponent, final String prompt, FileChooserFactory fileChooserFactory, final String fileChooserTag, final Mode mode, SuffixFileFilter fileFilter) {
    // The single filter is wrapped as a one-element list, so it becomes the initial chooser
    // filter.
    this(dialogParent, promptComponent, prompt, fileChooserFactory, fileChooserTag, mode, Arrays.asList(new SuffixFileFilter[] {fileFilter}));
  }
  /**
   * Prompt is optional and used as a placeholder in the filepath textfield.
   * The prompt component may be a swing component (label, etc.) or null.
   * <NL>
   * 'fileChooserTag' is optional; if present, the browse button gets its chooser
   * from the file chooser factory for this tag.
   * @param dialogParent 
   * @param promptComponent  
   * @param prompt 
   * @param fileChooserFactory 
   * @param fileChooserTag 
   * @param mode 
   */
  public FileSpecWidget(final Component dialogParent, final JComponent promptComponent, final String prompt, FileChooserFactory fileChooserFactory, final String fileChooserTag, final Mode mode, final List<? extends FileFilter> fileFilters) {
    super();
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    
    this.dialogParent = dialogParent;
    this.filepath = new PromptTextField(prompt);
    this.fileChooserFactory = fileChooserFactory;
    this.fileChooserTag = fileChooserTag;
    this.mode = mode;
    this.fileFilters = fileFilters;
    this.promptComponent = promptComponent;
    this.stringDrop = new DefaultStringDrop(filepath);
    this.fileListTransferHandler = new FileListTransferHandler(fileDrop, stringDrop);
    filepath.setTransferHandler(fileListTransferHandler);
    filepath.setDragEnabled(true);
    // Every text change fires, including setText from browsing, dropping and setFile, so listeners
    // see programmatic updates too.
    filepath.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent evt) {
        fireStateChanged();
      }
      @Override
      public void insertUpdate(DocumentEvent evt) {
        fireStateChanged();
      }
      @Override
      public void removeUpdate(DocumentEvent evt) {
        fireStateChanged();
      }
    });
    if(null != promptComponent) {
      add(promptComponent);
      add(Box.createHorizontalStrut(4));
    }
    add(filepath);
    add(Box.createHorizontalStrut(4));
    add(new JButton(browseAction));
  }
  
  // Notifies registered ChangeListeners, most recently added first
  private ChangeEvent changeEvent = new ChangeEvent(this);
  protected void fireStateChanged() {
    Object[] listeners = listenerList.getListenerList();
    // The listener list stores pairs of class and listener, so it steps by two and the listener
    // sits at i+1.
    for(int i = listeners.length-2; i>=0; i-=2) {
      if(listeners[i]==ChangeListener.class) {
        ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
      }
    }
  }
  
  /**
   * Allows transformation or filtering of dropped files.
   * @param droppedFileTransformer 
   */
  public void setDroppedFileTransformer(Function<File,File> droppedFileTransformer) {
    this.droppedFileTransformer = droppedFileTransformer;
  }
  public Function<File,File> getDroppedFileTransformer() {
    return droppedFileTransformer;
  }
  
  /**
   * For the common action of enabling and disabling the entire widget.
   * Subcomponents are set enabled.
   * @param flag
   */
  @Override
  public void setEnabled(boolean flag) {
    // The button was built from this action, so disabling the action disables the button.
    browseAction.setEnabled(flag);
    this.filepath.setEnabled(flag);
    if(null != promptComponent) {
      promptComponent.setEnabled(flag);
    }
    super.setEnabled(flag);
  }
    
  public void setLastDirectory(File lastDirectory) {
    this.lastDirectory = lastDirectory;
  }
  public File getLastDirectory() {
    return lastDirectory;
  }
  
  /** Might be used to guess the suffix of a given OutputFile */
  public FileFilter getSelectedFileFilter() { return selectedFileFilter; }
    
  public String getWhyNotValid() {
    // Blank or whitespace-only text is treated as no file and yields "No file supplied".
    String path = this.filepath.getText().trim();
    File f = null;
    if(path.length() > 0) {
      f = new File(path);
    }
    return mode.getWhyNotValid(f);
  }
  public File getFile() {
    String path = this.filepath.getText().trim();
    File f = null;
    if(path.length() > 0) {
      f = new File(path);
    }
    // The suffix is appended before validation, so the returned path may differ from the displayed
    // text.
    f = _applySelectedFileFilterSuffix(f); // See if we need to append a suffix (like .mp3);
    // Invalid input returns null rather than the file.
    if(mode.isValid(f)) {
      return f;
    }
    return null;
  }
  public void setFile(File file) {
    // A null file clears the text but keeps lastDirectory.
    if(null == file) {
      this.filepath.setText("");
    } else {
      this.filepath.setText(file.getPath());
      // The next browse starts in the folder that holds this file.
      this.lastDirectory = file.getParentFile();
    }
  }
  public void addChangeListener(ChangeListener listener) {
    listenerList.add(ChangeListener.class, listener);
  }
  public void removeChangeListener(ChangeListener listener) {
    listenerList.remove(ChangeListener.class, listener);
  }
  
  
  /**
   * See if we should append a suffix to the filepath string. The selected file filter
   * helps decide.
   */
  private File _applySelectedFileFilterSuffix(File file) {
    if(null != file && null != selectedFileFilter && selectedFileFilter instanceof SuffixFileFilter) {
      return FileUtil.ensureEndsWith(file, ((SuffixFileFilter)selectedFileFilter).getSuffixes());
    }
    return file;
  }
}
