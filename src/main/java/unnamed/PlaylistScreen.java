/*
 * Shows a multi-level browser of music sources on a scrolling list screen. A single path string
 * drives it: the prefix picks the source (playlist, library, favourite, file, recenet, recomment)
 * and the end picks the view. Row activations add a segment to path or cut the last one off, then
 * navigate rebuilds the rows; paths ending in '/' are containers, and other paths are leaves that
 * open a playlist or a URL. Inside a source, row 0 is the back row, so row r stands for playlist
 * entry r - 1 throughout. Deleting, exporting, tag writing and loading recommendations run on
 * helper threads that share the popup field and the static accessors at the end.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * A ScrollList that also listens to its own rows, navigation, LCDUI dialogs and popups, and is
 * Animatable so slide transitions can use it as source and target.
 */
public final class PlaylistScreen extends ScrollList implements NavListener, EventHandler, CommandListener, ItemCommandListener, Animatable
{
    /**
     * Skin description applied by reload. setFrameSource only stores it; nothing changes on screen
     * until the next reload.
     */
    private FrameSource frameSource;

    /**
     * Entry being edited in the tag form. Command 56 sets it, the form's OK handling reads it and
     * finishEdit clears it.
     */
    private PlaylistEntry currentEntry=null;

    /**
     * The single popup this screen shows at a time. showPopup reuses it while it is showing. The
     * export and delete loops check it for null at each step, so clearing it stops them.
     */
    private Popup popup=null;

    /**
     * Fourteen equal slices of the icon atlas cut by reload: 0 left image, 1 label icon, 2 source
     * rows, 3 track rows, 4 artist, 5 album, 6 genre, 7 favourite playlists, 8 and 9 the icons for
     * update types 400 and 300, 10 back row, 11 file-system roots, 12 folders, 13 files.
     */
    private Image[] icons=new Image[14];

    /**
     * Low byte of the colour scheme in use. applyColorFlags repaints only when this value changes.
     */
    private int colorIndex;

    /**
     * Current location. Source roots end in ':///', containers end in '/', and a leaf adds a name
     * with no trailing slash. Numbered group steps are written as '|n/'.
     */
    private String path="";

    /**
     * Path to open on the next reload. It is set by setPendingPath and dropped once applied.
     */
    private String pendingPath=null;

    /**
     * Last search text, put back into the search box when it opens again.
     */
    private String searchText=null;

    /**
     * The six source rows shown at the top level. Each carries its root path as its tag, and
     * handleEvent appends that tag to path.
     */
    private MediaItem[] rootItems=null;

    private MediaItem backItem;

    /**
     * Back menu set inside any source. Events coming from it are treated as a press on the back
     * row.
     */
    private MenuList category=new MenuList(Strings.values[4]);

    /**
     * Playlist behind the shown rows. It is null at the top level and in the file browser, and
     * saveFavourite uses that to choose between adding entries and adding file names.
     */
    private Playlist playlist=null;

    /**
     * Row that got the type-400 icon, remembered so clearHighlight can put the plain track icon
     * back.
     */
    private MediaItem pendingItem;

    /**
     * Slide direction for the next transition: -1 when going deeper, 1 when going back or to the
     * top level.
     */
    private int direction=0;

    /**
     * Recommendation level whose rows are on screen. A leaf row uses it to look up the URL to
     * open.
     */
    private RecommendList recommendations=null;

    /**
     * Tag form kept so the genre list can write into it and show it again. It is cleared when a
     * dialog flow closes.
     */
    private Form editForm=null;

    /**
     * Sets the row style and builds the source and back rows. Icons stay empty until reload slices
     * the atlas.
     */
    public PlaylistScreen( String tag )
    {
        setTag( tag );
        setState( new RowStyle() );
        initRoots();
    }

    public final Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Repaints only while visible. The repaint override below also requires the container to be
     * the displayed screen.
     */
    public final void refreshIfVisible()
    {
        if ( isVisible() )
            super.repaint();
    }

    /**
     * Builds the six source rows and the back row. The back row is not selectable, so select-all,
     * invert and every selection loop leave row 0 unmarked.
     */
    public final void initRoots()
    {
        rootItems=new MediaItem[ 6 ];
        rootItems[ 0 ]=new MediaItem( "playlist:///" , null , Strings.values[ 57 ] );
        rootItems[ 1 ]=new MediaItem( "library:///" , null , Strings.values[ 59 ] );
        rootItems[ 2 ]=new MediaItem( "favourite:///" , null , Strings.values[ 58 ] );
        rootItems[ 3 ]=new MediaItem( "file:///" , null , Strings.values[ 61 ] );
        rootItems[ 4 ]=new MediaItem( "recenet:///" , null , Strings.values[ 60 ] );
        rootItems[ 5 ]=new MediaItem( "recomment:///" , null , Strings.values[ 62 ] );
        backItem=new MediaItem( null , null , Strings.values[ 4 ] );
        backItem.setSubtitle( Strings.values[ 210 ] );
        backItem.setSelectable( false );
    }

    /**
     * Reapplies the atlas icons to the fixed rows after reload has cut new images, since each row
     * keeps the image it was given.
     */
    public final void syncIcons()
    {
        for ( int i=0 ; i < rootItems.length ; i++ )
            rootItems[ i ].setIcon( icons[ 2 ] );

        backItem.setIcon( icons[ 10 ] );
    }

    public final FrameSource getPrimaryData()
    {
        return frameSource;
    }

    public final void setFrameSource( FrameSource source )
    {
        frameSource=source;
    }

    /**
     * Applies frameSource to the screen and feeds a new FrameSource binding to the row style.
     * groups[0] gives the header; groups[1] the footer and delay; groups[2..5] become
     * binding.rows[0..3] and groups[6..7] binding.groups. images[0] is the background, [1] an
     * extra image, [2..4] the binding images and [5] the icon atlas. offsets[0] is the row height,
     * [1..4] the binding offsets, and [5..8] the margin, speed, spacing and period, so offsets
     * must hold at least nine values. Afterwards it restores navigation and links the screen to
     * its container.
     */
    public final void reload()
    {
        Image atlas;

        if ( frameSource != null )
        {
            // A new binding is filled on each call and handed to the row style further down.
            FrameSource binding=new FrameSource();

            if ( frameSource.groups != null && frameSource.groups[ 0 ] != null )
            {
                setHeader( frameSource.groups[ 0 ][ 0 ] );

                if ( frameSource.groups.length > 1 && frameSource.groups[ 1 ] != null )
                {
                    setFooter( frameSource.groups[ 1 ][ 0 ] );
                    setDelay( (long) frameSource.groups[ 1 ][ 1 ] );
                }

                if ( frameSource.groups.length > 2 )
                    binding.rows[ 0 ]=frameSource.groups[ 2 ];

                if ( frameSource.groups.length > 3 )
                    binding.rows[ 1 ]=frameSource.groups[ 3 ];

                if ( frameSource.groups.length > 4 )
                    binding.rows[ 2 ]=frameSource.groups[ 4 ];

                if ( frameSource.groups.length > 5 )
                    binding.rows[ 3 ]=frameSource.groups[ 5 ];

                binding.groups=new int[ 2 ][];

                if ( frameSource.groups.length > 6 )
                    binding.groups[ 0 ]=frameSource.groups[ 6 ];

                if ( frameSource.groups.length > 7 )
                    binding.groups[ 1 ]=frameSource.groups[ 7 ];
            }

            if ( frameSource.labels != null )
                setLabel( frameSource.labels[ 0 ] );

            if ( frameSource.images != null )
            {
                if ( frameSource.images[ 0 ] != null )
                    setBackgroundImage( frameSource.images[ 0 ].loadImage() );

                if ( frameSource.images.length > 1 && frameSource.images[ 1 ] != null )
                    binding.extraImages[ 0 ]=frameSource.images[ 1 ];

                binding.images=new ImageSpec[ 3 ];

                if ( frameSource.images.length > 2 && frameSource.images[ 2 ] != null )
                    binding.images[ 0 ]=frameSource.images[ 2 ];

                if ( frameSource.images.length > 3 && frameSource.images[ 3 ] != null )
                    binding.images[ 1 ]=frameSource.images[ 3 ];

                if ( frameSource.images.length > 4 && frameSource.images[ 4 ] != null )
                    binding.images[ 2 ]=frameSource.images[ 4 ];

                if ( frameSource.images.length > 5 && frameSource.images[ 5 ] != null )
                {
                    if ( ( atlas=frameSource.images[ 5 ].loadImage() ) != null )
                    {
                        int width;
                        int height;
                        int sx;
                        int sy;
                        Rect area;

                        // The atlas can be a crop rectangle inside a larger image. Without a crop,
                        // the whole image is used.
                        if ( ( area=frameSource.images[ 5 ].getCrop() ) != null )
                        {
                            width=area.getWidth();

                            height=area.getHeight();

                            sx=area.getX();

                            sy=area.getY();
                        }
                        else
                        {
                            width=atlas.getWidth();

                            height=atlas.getHeight();

                            sx=sy=0;
                        }

                        // the atlas holds all icons side by side in one row
                        width /= icons.length;

                        // Example: a 280-pixel crop starting at sx 10 gives 20-pixel icons, so
                        // icon 3 spans x 70 to 90. When the width does not divide by 14, the
                        // leftover pixels on the right are not used.
                        for ( int k=0 ; k < icons.length ; k++ )
                            icons[ k ]=Image.createImage( atlas , sx + k * width , sy , width , height , 0 );

                        setLeftImage( icons[ 0 ] );

                        setLabelIcon( icons[ 1 ] );
                    }
                }
            }

            if ( frameSource.offsets != null )
            {
                setRowHeight( frameSource.offsets[ 0 ] );

                binding.offsets=new int[ 4 ];

                // offsets[1..4] move down into binding.offsets[0..3].
                for ( int i=0 ; i < 4 ; i++ )
                    binding.offsets[ i ]=frameSource.offsets[ i + 1 ];

                setMargin( frameSource.offsets[ 5 ] );

                setSpeed( (long)frameSource.offsets[ 6 ] );

                setSpacing( frameSource.offsets[ 7 ] );

                setPeriod( (long)frameSource.offsets[ 8 ] );
            }

            RowStyle record=(RowStyle)getState();

            record.setData( binding );

            Binder.bind( binding , record );

            record.reload();

            // When bits 16-19 of Config.colorFlags equal 1, the configured scheme is used;
            // otherwise the skin's own index is kept. Example: 0x10003 has 1 in those bits and
            // selects scheme 3.
            if ( ( Config.colorFlags >> 16 & 0xF ) == 1 )
                applyColorFlags( Config.colorFlags );
            else
                colorIndex=frameSource.index;
        }

        // Icons may have just been replaced, so the fixed rows are updated before any view is
        // rebuilt.
        syncIcons();

        // A pending path is applied only once, and only if it differs from the path already shown.
        // navigate gets no focus text here.
        if ( pendingPath != null && !pendingPath.equals( path ) )
        {
            path=pendingPath;
            pendingPath=null;
            navigate( null );
        }

        // A screen with no rows falls back to the six source rows.
        if ( getItemCount() == 0 )
            resetRoot();

        Animator container;

        // reload needs a container. The container's animator takes this screen as owner, and the
        // screen listens to the container's handler until release.
        if ( ( container=findContainer() ) == null )
            throw new IllegalArgumentException( "This method cannot be called before the Text is fully initialized" );

        container.setOwner( this );

        if ( ( container=(CoverScreen)findContainer() ) != null && container.getHandler() != null )
            container.getHandler().addListener( this );
    }

    /**
     * Drops images and rows and stops listening to the container's handler. The icon slots are now
     * empty, so reload must run again before the screen is used.
     */
    public final void release()
    {
        setImage( (Image)null );

        for ( int i=0 ; i < icons.length ; i++ )
            icons[ i ]=null;

        releaseItems();

        Animator container;

        if ( ( container=(CoverScreen)findContainer() ).getHandler() != null )
            container.getHandler().removeListener( this );
    }

    /**
     * Event and navigation callbacks are registered only while the screen is shown; onHide removes
     * both.
     */
    protected final void onShow()
    {
        addListener( this );
        addNavListener( this );
    }

    protected final void onHide()
    {
        removeListener( this );

        removeNavListener( this );
    }

    /**
     * Single entry point for row presses, menu commands and popup results. Row presses change path
     * and call navigate. Commands act on the current row, or on all marked rows in selection mode
     * 2. Popup results continue or end a background job.
     */
    public final void handleEvent( Event evt )
    {
        // The right soft key with the empty back menu (category) shown sends type 5.
        if ( evt.getSource() == category || evt.getType() == 5 )
        {
            // Back requests from the menu or the soft key are turned into a press on the back row,
            // so they reuse the path-cutting code below.
            handleEvent( new Event( 1 , backItem , null ) );
        }
        else if ( evt.getSource() instanceof MediaItem )
        {
            MediaItem item;

            if ( ( item=(MediaItem)evt.getSource() ) == null || item == backItem )
            {
                int index=path.lastIndexOf( '/' , path.length() - 2 ) + 1;

                String label;

                label=path.endsWith( ":///" ) ? path : path.substring( index );

                path=path.substring( 0 , index );

                // Selection mode ends before the next view's rows are built.
                setSelectionMode( 0 );

                direction=1;

                navigate( label );
            }
            else if ( getSelectionMode() == 0 )
            {
                if ( item.getTag() != null )
                {
                    // Group and recommendation rows are addressed by position or name. 'PN' adds
                    // '|n/' for a container, 'CN' adds '|n' for a leaf, and 'PI' adds '|label/'
                    // for a favourite playlist. Other tagged rows add their tag, which for source
                    // and library rows is a path segment.
                    if ( item.getTag() == "PN" )
                    {
                        path += "|" + getItemNumber( item ) + "/";
                    }
                    else if ( item.getTag() == "CN" )
                    {
                        path += "|" + getItemNumber( item );
                    }
                    else if ( item.getTag() == "PI" )
                    {
                        path += "|" + item.getLabel() + "/";
                    }
                    else
                    {
                        path += item.getTag();
                    }
                }
                else
                {
                    // Untagged rows add their label. Track labels pass through sanitizeName and
                    // contain no '/', so cutting at the last '/' later recovers the container.
                    path += item.getLabel();
                }

                // -1 makes the new view slide in from the side opposite to going back.
                direction=-1;

                navigate( null );
            }
        }
        else if ( evt.getSource() instanceof MenuItem )
        {
            MenuItem command=(MenuItem)evt.getSource();
            Element element;
            Enumeration e;

            if ( command == Presets.commands[ 48 ] )
            {
                handleEvent( new Event( 1 , backItem , null ) );
            }
            else if ( command == Presets.commands[ 64 ] )
            {
                // Toggling a mark switches the list into selection mode 2. In that mode the
                // download, delete, favourite, lyric and export paths act on all marked rows.
                element=getCurrentItem();

                if ( element != null && element.isSelectable() )
                {
                    element.setSelected( !element.isSelected() );
                    setSelectionMode( 2 );
                }
            }
            else if ( command == Presets.commands[ 65 ] )
            {
                for ( e=getItems() ; e.hasMoreElements() ;  )
                {
                    element=(MediaItem)e.nextElement();

                    if ( element != null && element.isSelectable() )
                    {
                        element.setSelected( true );
                    }
                }

                // Every selectable row is marked. The back row is not selectable and stays
                // unmarked.
                setSelectionMode( 2 );
            }
            else if ( command == Presets.commands[ 66 ] )
            {
                for ( e=getItems() ; e.hasMoreElements() ;  )
                {
                    element=(MediaItem)e.nextElement();

                    if ( element != null && element.isSelectable() )
                    {
                        element.setSelected( !element.isSelected() );
                    }
                }

                setSelectionMode( 2 );
            }
            else if ( command == Presets.commands[ 95 ] )
            {
                // Export needs the CoverScreen container to show its progress popup; without one,
                // the command does nothing.
                if ( findContainer() instanceof CoverScreen )
                {
                    showPopup( "GL" , Strings.values[ 112 ] , new String[]{Strings.values[ 190 ]} , 0 );

                    new ExportThread( this ).start();
                }
            }
            else if ( command == Presets.commands[ 53 ] )
            {
                // Command 53 passes false and command 54 passes true as the onlySelected flag of
                // downloadTracks.
                queueDownloads( false );
            }
            else if ( command == Presets.commands[ 54 ] )
            {
                queueDownloads( true );
            }
            else if ( command == Presets.commands[ 49 ] )
            {
                // Rename box, recognised in commandAction by its title. A trailing '/' on a folder
                // label is removed for editing and added back after a successful rename.
                TextBox textBox=new TextBox( Strings.values[ 69 ] , null , 128 , TextField.ANY );

                textBox.addCommand( new Command( Strings.values[ 1 ] , Command.OK , 0 ) );

                textBox.addCommand( new Command( Strings.values[ 3 ] , Command.CANCEL , 3 ) );

                String title;

                if ( ( title=getCurrentItem().getLabel() ) != null && title.endsWith( "/" ) )
                    title=title.substring( 0 , title.length() - 1 );

                textBox.setString( title );

                textBox.setCommandListener( this );

                Display.getInstance().showDisplayable( textBox );
            }
            else if ( command == Presets.commands[ 56 ] )
            {
                // Row r shows entry r - 1. Tags are read from the file unless the entry is already
                // marked as being edited.
                currentEntry=playlist.getEntry( getSelectedIndex() - 1 );

                if ( !currentEntry.editing )
                    Tags.loadTags( currentEntry , Config.tagFlags , false );

                // Form items 0-3 must stay title, artist, album and genre in that order.
                // commandAction reads them back by position, and the genre list writes into item
                // 3.
                Form editForm=new Form( Strings.values[ 76 ] );

                String lowerName=currentEntry.fields[ 1 ].toLowerCase();

                Item formItem;

                ( formItem=new TextField( Strings.values[ 81 ] , currentEntry.fields[ 2 ] , 255 , TextField.ANY ) ).setLayout( Item.LAYOUT_NEWLINE_AFTER );

                editForm.append( formItem );

                ( formItem=new TextField( Strings.values[ 66 ] , currentEntry.fields[ 3 ] , 255 , TextField.ANY ) ).setLayout( Item.LAYOUT_NEWLINE_AFTER );

                editForm.append( formItem );

                ( formItem=new TextField( Strings.values[ 65 ] , currentEntry.fields[ 4 ] , 255 , TextField.ANY ) ).setLayout( Item.LAYOUT_NEWLINE_AFTER );

                editForm.append( formItem );

                ( formItem=new TextField( Strings.values[ 67 ] , currentEntry.fields[ 5 ] , 255 , TextField.ANY ) ).setDefaultCommand( new Command( Strings.values[ 171 ] , Command.HELP , 0 ) );

                // The genre field's default command goes to commandAction(Command, Item), which
                // opens the genre list.
                formItem.setItemCommandListener( this );

                // Stored in the field so the genre list can return to this form.
                this.editForm=editForm;

                formItem.setLayout( Item.LAYOUT_NEWLINE_AFTER );

                editForm.append( formItem );

                // Bitrate, sample rate and channel mode are shown only for names ending in .mp3 or
                // .wma.
                if ( lowerName.endsWith( ".mp3" ) || lowerName.endsWith( ".wma" ) )
                {
                    ( formItem=new StringItem( Strings.values[ 197 ] , String.valueOf( currentEntry.bitrate ) ) ).setLayout( Item.LAYOUT_NEWLINE_AFTER );

                    editForm.append( formItem );

                    ( formItem=new StringItem( Strings.values[ 198 ] , String.valueOf( currentEntry.sampleRate ) ) ).setLayout( Item.LAYOUT_NEWLINE_AFTER );

                    editForm.append( formItem );

                    ( formItem=new StringItem( Strings.values[ 199 ] , Tags.channelNames[ currentEntry.channelMode ] ) ).setLayout( Item.LAYOUT_NEWLINE_AFTER );

                    editForm.append( formItem );
                }

                editForm.addCommand( new Command( Strings.values[ 1 ] , Command.OK , 0 ) );

                ( formItem=new StringItem( Strings.values[ 83 ] , currentEntry.fields[ 1 ] ) ).setLayout( Item.LAYOUT_NEWLINE_AFTER );

                editForm.append( formItem );

                String url;

                int start=( url=currentEntry.fields[ 0 ] ).lastIndexOf( '/' ) + 1;

                if ( start > 8 )
                {
                    ( formItem=new StringItem( Strings.values[ 64 ] , toWindowsPath( url.substring( 8 , start ) ) ) ).setLayout( Item.LAYOUT_NEWLINE_AFTER );

                    editForm.append( formItem );
                }

                ( formItem=new StringItem( Strings.values[ 118 ] , TextUtils.formatDuration( currentEntry.duration ) ) ).setLayout( Item.LAYOUT_NEWLINE_AFTER );

                editForm.append( formItem );

                editForm.addCommand( new Command( Strings.values[ 3 ] , Command.CANCEL , 0 ) );

                editForm.setCommandListener( this );

                Display.getInstance().showDisplayable( editForm );
            }
            else if ( command == Presets.commands[ 55 ] )
            {
                // Favourite picker. Row 0 creates a new favourite; the other rows are existing
                // .m3u files, listed without their extension.
                List picker=new List( Strings.values[ 163 ] + "\uff1f" , List.IMPLICIT );

                picker.append( Strings.values[ 63 ] , null );

                e=null;

                FileConnection fconn=null;

                try
                {
                    // If opening or listing fails, e stays null and only the 'new' row is offered.
                    fconn=(FileConnection)FakeConnector.open( Config.rootPath + "favorite/" , Connector.READ );

                    e=fconn.list();
                }
                catch ( Exception exception )
                {
                    Logger.log( exception.getMessage() , false );
                }

                if ( fconn != null )
                    try
                    {
                        fconn.close();
                    }
                    catch ( Exception exception )
                    {
                    }

                if ( e != null )
                {
                    String extension=".m3u";

                    while ( e.hasMoreElements() )
                    {
                        String fileName=(String)e.nextElement();

                        if ( fileName.toLowerCase().endsWith( extension ) )
                            picker.append( fileName.substring( 0 , fileName.lastIndexOf( '.' ) ) , icons[ 7 ] );
                    }
                }

                picker.addCommand( new Command( Strings.values[ 1 ] , Command.OK , 0 ) );

                picker.addCommand( new Command( Strings.values[ 3 ] , Command.CANCEL , 3 ) );

                picker.setCommandListener( this );

                Display.getInstance().showDisplayable( picker );
            }
            else if ( command == Presets.commands[ 67 ] )
            {
                setSelectionMode( 0 );
            }
            else if ( command == Presets.commands[ 100 ] || command == Presets.commands[ 101 ] )
            {
                // Inside favourites, the delete commands remove rows directly. Elsewhere they
                // first ask with a two-button popup tagged DC, whose confirmation is handled in
                // the Popup branch below.
                if ( path.startsWith( "favourite:///" ) )
                {
                    removeSelected();
                }
                else if ( findContainer() instanceof CoverScreen )
                {
                    showPopup( "DC" , Strings.values[ 112 ] , new String[]{Strings.values[ 200 ] , Strings.values[ 201 ] + "?"} , 3 );
                }
            }
            else if ( command == Presets.commands[ 99 ] )
            {
                removeSelected();
            }
            else if ( command == Presets.commands[ 58 ] || command == Presets.commands[ 86 ] )
            {
                // Command 58 passes mode 0 and command 86 passes mode 1 to the delete thread.
                int mode=( command == Presets.commands[ 58 ] ) ? 0 : ( command == Presets.commands[ 86 ] ) ? 1 : -1;

                if ( ( findContainer() instanceof CoverScreen ) )
                {
                    // The popup is shown before the thread starts. deleteSelectedLyrics and
                    // deleteSelectedCovers stop as soon as the popup field is null.
                    showPopup( "D" , Strings.values[ 112 ] , new String[]{Strings.values[ 191 ]} , 2 );

                    new LyricCoverDeleteThread( this , mode ).start();
                }
            }
            else if ( command == Presets.commands[ 59 ] )
            {
                int index;

                // Row 1 is the first entry and cannot move up; moveItem gets a final say on the
                // move.
                if ( ( index=getSelectedIndex() ) > 1 && moveItem( index , index - 1 ) )
                {
                    // Rows run one ahead of entries, so moving row 3 up swaps entries 2 and 1 and
                    // selects row 2.
                    if ( playlist.swapEntries( index - 1 , index - 2 ) )
                    {
                        playlist.setModified( true );

                        setSelectedIndex( index - 1 );

                        repaint();
                    }
                }
            }
            else if ( ( command == Presets.commands[ 60 ] ) )
            {
                int index;

                // Row 0 is the back item; the move down is allowed only when moveItem approves the
                // target row.
                if ( ( index=getSelectedIndex() ) > 0 && moveItem( index , index + 1 ) )
                {
                    // Moving row 2 down swaps entries 1 and 2 and selects row 3. updateCommands
                    // disables this command on the last row.
                    if ( playlist.swapEntries( index - 1 , index ) )
                    {
                        playlist.setModified( true );

                        setSelectedIndex( index + 1 );

                        repaint();
                    }
                }
            }
            else if ( command == Presets.commands[ 52 ] )
            {
                showSearchBox();
            }
            else if ( command.getMenu() == Presets.commands[ 50 ].getMenu() )
            {
                if ( command == Presets.commands[ 63 ] )
                    playlist.setOrder( 1 );

                else if ( ( command == Presets.commands[ 62 ] ) )
                    playlist.setOrder( 3 );

                else if ( ( command == Presets.commands[ 61 ] ) )
                    playlist.setOrder( 2 );

                else
                    playlist.setOrder( 255 );

                // The selected entry is found again after sorting, so the same track stays
                // selected at its new row, which is newIndex + 1.
                PlaylistEntry prev=playlist.getEntry( getSelectedIndex() - 1 );

                playlist.rebuildIndex();

                int newIndex=playlist.indexOf( prev );

                clear();

                addItem( backItem );

                loadEntries( playlist );

                // A found entry maps to row newIndex + 1.
                if ( newIndex >= 0 )
                    setSelectedIndex( newIndex + 1 );

                refreshView();

                playlist.setModified( true );

                repaint();
            }
        }
        else if ( evt.getSource() instanceof Popup )
        {
            Popup popupItem=(Popup)evt.getSource();

            // Result 1 is the confirming button. For DC, the same popup becomes a progress popup
            // tagged D before FileDeleteThread starts. For DL, the popup is reused while
            // RecommFetchThread runs.
            if ( popupItem.getResult() == 1 )
            {
                if ( popupItem.getTag() == "DC" )
                {
                    popupItem.setTag( "D" );

                    popupItem.setButtons( new String[]{Strings.values[ 191 ]} );

                    popupItem.setType( 2 );

                    new FileDeleteThread( this ).start();
                }
                else if ( popupItem.getTag() == "DL" )
                {
                    popup.setType( 2 );

                    popup.setMessage( "正在更新天天推荐列表中，请稍候..." );

                    new RecommFetchThread( this ).start();
                }
            }
            else if ( popupItem.getResult() == 2 )
            {
                if ( findContainer() instanceof CoverScreen )
                    ((CoverScreen)findContainer()).hidePopup( popup , Config.transitionsEnabled );

                popup=null;
            }
        }
    }

    /**
     * Search box whose commands carry the search direction in their priority. OK (0) and command
     * 156 (1) search forward, command 155 (2) searches backward, and Cancel is ignored.
     * commandAction passes the priority to findItem.
     */
    public final void showSearchBox()
    {
        TextBox textBox=new TextBox( Strings.values[ 72 ] , null , 128 , TextField.ANY );

        if ( searchText != null )
            textBox.setString( searchText );

        textBox.addCommand( new Command( Strings.values[ 1 ] , Command.OK , 0 ) );

        textBox.addCommand( new Command( Strings.values[ 156 ] , Command.SCREEN , 1 ) );

        textBox.addCommand( new Command( Strings.values[ 155 ] , Command.SCREEN , 2 ) );

        textBox.addCommand( new Command( Strings.values[ 3 ] , Command.CANCEL , 3 ) );

        textBox.setCommandListener( this );

        Display.getInstance().showDisplayable( textBox );
    }

    /**
     * In selection mode 2, collects path plus label for every marked row and then leaves that
     * mode. Otherwise it uses the current row only. With no current row, items stays null and is
     * still passed on.
     */
    private void queueDownloads( boolean onlySelected )
    {
        String[] items=null;
        Vector vector;
        Enumeration e;
        Element item;

        if ( getSelectionMode() == 2 )
        {
            vector=new Vector();

            for ( e=getItems() ; e.hasMoreElements() ;  )
            {
                item=(MediaItem)e.nextElement();

                if ( item != null && item.isSelectable() && item.isSelected() )
                    vector.addElement( path + item.getLabel() );
            }

            items=new String[ vector.size() ];

            vector.copyInto( items );

            setSelectionMode( 0 );
        }
        else
        {
            if ( ( item=getCurrentItem() ) != null )
                items=new String[]{path + item.getLabel()};
        }

        App.getInstance().downloadTracks( items , onlySelected );
    }

    /**
     * Adds the files under a folder to playlist through MediaFileManager. A null playlist or path
     * does nothing.
     */
    private static void scanDirectory( Playlist playlist , String path )
    {
        if ( playlist == null || path == null )
            return;

        MediaFileManager mediaFileManager=new MediaFileManager();

        mediaFileManager.loadDirectory( playlist , path );
    }

    /**
     * Removes the current row, or every marked row in selection mode 2, from whatever backs the
     * current source: the open playlist, favourite files, the library or the recent list. Rows in
     * the file browser are only confirmed here. Afterwards a changed playlist is either reloaded
     * through Config.reloadUrl, when it is the app's current one, or saved.
     */
    private void removeSelected()
    {
        String name;
        String fileName;
        Element item;
        boolean modified=false;
        Playlist library;
        Playlist recent;
        int index;
        MediaItem mediaItem;

        library=App.getInstance().getLibrary();

        if ( path.startsWith( "playlist:///" ) )
        {
            if ( getSelectionMode() == 2 )
            {
                // Marked rows are removed from the top down. After a removal, --i turns the row
                // number into its entry index, and the loop's i++ brings it back to the same slot,
                // which now holds the next row. Example: removing row 2 deletes entry 1, and the
                // next check is row 2 again.
                for ( int i=1 ; i < getItemCount() ; i++ )
                {
                    if ( ( item=getItem( i ) ) != null && item.isSelectable() && item.isSelected() && removeItemAt( i ) )
                    {
                        playlist.removeEntry( --i );

                        modified=true;
                    }
                }
            }
            else
            {
                if ( ( item=getCurrentItem() ) != null && item.isSelectable() )
                {
                    if ( removeItemAt( index=getSelectedIndex() ) )
                    {
                        playlist.removeEntry( index - 1 );

                        modified=true;
                    }
                }
            }
        }
        else if ( path.startsWith( "favourite:///" ) )
        {
            // If the last path segment starts with '|', an open favourite playlist is shown and
            // its entries are removed. Otherwise the rows are favourite files and folders, which
            // are deleted from storage.
            if ( ( name=path.substring( path.lastIndexOf( '/' , path.length() - 2 ) + 1 ) ).startsWith( "|" ) )
            {
                if ( getSelectionMode() == 2 )
                {
                    for ( int i=1 ; i < getItemCount() ; i++ )
                    {
                        if ( ( item=getItem( i ) ) != null && item.isSelectable() && item.isSelected() && removeItemAt( i ) )
                        {
                            playlist.removeEntry( --i );

                            modified=true;
                        }
                    }
                }
                else
                {
                    if ( ( item=getCurrentItem() ) != null && item.isSelectable() )
                    {
                        if ( removeItemAt( index=getSelectedIndex() ) )
                        {
                            playlist.removeEntry( index - 1 );

                            modified=true;
                        }
                    }
                }
            }
            else
            {
                new MediaFileManager();

                if ( getSelectionMode() == 2 )
                {
                    for ( int i=1 ; i < getItemCount() ; i++ )
                    {
                        if ( ( item=getItem( i ) ) != null && item.isSelectable() && item.isSelected() && removeItemAt( i ) )
                        {
                            fileName=item.getLabel();

                            // Playlist rows were listed without their .m3u extension, so it is
                            // added back. Folder labels keep their trailing '/'.
                            if ( !fileName.endsWith( "/" ) )
                                fileName=fileName + ".m3u";

                            MediaFileManager.deleteFile( Config.rootPath + "favorite/" + fileName );

                            // removeItemAt has already removed the row, so i is stepped back to
                            // visit the row that moved into its slot.
                            i--;
                        }
                    }
                }
                else
                {
                    if ( ( mediaItem=getCurrentItem() ) != null && mediaItem.isSelectable() && removeItem( mediaItem ) )
                    {
                        fileName=mediaItem.getLabel();

                        if ( !fileName.endsWith( "/" ) )
                            fileName=fileName + ".m3u";

                        MediaFileManager.deleteFile( Config.rootPath + "favorite/" + fileName );
                    }
                }
            }
        }
        else if ( path.startsWith( "library:///" ) )
        {
            if ( getSelectionMode() == 2 )
            {
                for ( int i=1 ; i < getItemCount() ; i++ )
                {
                    if ( ( item=getItem( i ) ) != null && item.isSelectable() && item.isSelected() && removeItemAt( i ) )
                    {
                        // Entries are removed from the shared library as well. When the open
                        // playlist is the library itself, that removal is enough, and the
                        // attribute cache is cleared so showLibrary rebuilds the group counts.
                        if ( library.remove( playlist.getEntry( --i ) ) )
                            library.setModified( true );

                        if ( playlist != library )
                            playlist.removeEntry( i );

                        else
                            setAttributes( (Hashtable)null );

                        modified=true;
                    }
                }
            }
            else
            {
                if ( ( item=getCurrentItem() ) != null && item.isSelectable() )
                {
                    if ( removeItemAt( index=getSelectedIndex() ) )
                    {
                        if ( library.remove( playlist.getEntry( --index ) ) )
                            library.setModified( true );

                        if ( playlist != library )
                            playlist.removeEntry( index );

                        else
                            setAttributes( (Hashtable)null );

                        modified=true;
                    }
                }
            }
        }
        else if ( path.startsWith( "file:///" ) )
        {
            // Files are not removed here. The DC popup asks first, and its confirmation starts
            // FileDeleteThread.
            if ( ( findContainer() instanceof CoverScreen ) )
                showPopup( "DC" , Strings.values[ 112 ] , new String[]{Strings.values[ 200 ] , Strings.values[ 201 ] + "?"} , 3 );

            return;
        }
        else if ( path.startsWith( "recenet:///" ) )
        {
            recent=App.getInstance().getRecentPlaylist();

            if ( getSelectionMode() == 2 )
            {
                for ( int i=1 ; i < getItemCount() ; i++ )
                {
                    // The recent list loses the entry by index and the row by object. The bounds
                    // check skips the entry step when the row has no matching entry.
                    if ( ( mediaItem=getItem( i ) ) != null && mediaItem.isSelectable() && mediaItem.isSelected() )
                    {
                        if ( --i >= 0 && i < recent.size() )
                            recent.removeEntry( i );

                        removeItem( mediaItem );

                        modified=true;
                    }
                }
            }
            else
            {
                if ( ( mediaItem=getCurrentItem() ) != null && mediaItem.isSelectable() )
                {
                    if ( ( index=getSelectedIndex() - 1 ) >= 0 && index < recent.size() )
                        recent.removeEntry( index );

                    removeItem( mediaItem );

                    modified=true;
                }
            }
        }

        // recent is reused here for the app's current playlist. If it has the same path as the
        // edited playlist, the app reloads through Config.reloadUrl; otherwise the edited playlist
        // is saved unless the current playlist is the library.
        if ( modified && playlist != null )
        {
            playlist.setModified( true );

            if ( ( recent=App.getInstance().getCurrentPlaylist() ) != null && recent.getPath().equals( playlist.getPath() ) )
                App.getInstance().openUrl( Config.reloadUrl );

            else if ( recent != App.getInstance().getLibrary() )
                MediaFileManager.savePlaylist( playlist );
        }

        // Every branch that gets here leaves selection mode and redraws; the file-browser branch
        // returned earlier.
        setSelectionMode( 0 );

        refreshView();
    }

    /**
     * Top level. Drops the open playlist and the attribute cache, lists the six sources with the
     * source icon, pushes no menu and makes the EXIT menu the back menu.
     */
    private void resetRoot()
    {
        clear();

        playlist=null;

        setLoading( false );

        setOpen( false );

        setAttributes( (Hashtable)null );

        for ( int i=0 ; i < rootItems.length ; i++ )
        {
            rootItems[ i ].setIcon( icons[ 2 ] );

            addItem( rootItems[ i ] );
        }

        pushCategory( (MenuList)null );

        setBackCategory( Presets.byName( "EXIT" ) );

        setSelectionMode( 0 );

        refreshView();
    }

    /**
     * Sets the container's back menu and listens to it only when it has entries. Nothing happens
     * when there is no container.
     */
    private void setBackCategory( MenuList backCategory )
    {
        CoverScreen container;

        if ( ( container=(CoverScreen)findContainer() ) != null )
        {
            container.setBackScreen( backCategory );

            if ( backCategory != null && backCategory.size() > 0 )
                backCategory.addListener( this );
        }
    }

    /**
     * Pushes a source's options menu onto the container and listens to it; resetRoot passes null
     * at the top level.
     */
    private void pushCategory( MenuList category )
    {
        CoverScreen container;

        if ( ( container=(CoverScreen)findContainer() ) != null )
        {
            container.pushScreen( category );

            if ( category != null )
                category.addListener( this );
        }
    }

    /**
     * Opens the app's current playlist and selects the row of the current entry, which is the
     * current index plus one.
     */
    private void showPlaylists()
    {
        openRoot( "playlist:///" );

        App application=App.getInstance();

        playlist=application.getCurrentPlaylist();

        loadEntries( playlist );

        setSelectedIndex( application.getCurrentIndex() + 1 );
    }

    /**
     * Lists favourite playlists and folders from the favorite directory, with the MLST menu.
     */
    private void showFavourites()
    {
        openRoot( "favourite:///" );

        loadFavourites( Config.rootPath + "favorite/" );

        setOpen( false );

        pushCategory( Presets.byName( "MLST" ) );
    }

    /**
     * Lists .m3u files, matched without regard to case, as 'PI' rows without their extension, and
     * subfolders as untagged rows. Other files are skipped. A failed listing adds nothing beyond
     * the rows already present.
     */
    private void loadFavourites( String path )
    {
        MediaItem mediaItem;

        Enumeration e=null;

        FileConnection fconn=null;

        try
        {
            fconn=(FileConnection)FakeConnector.open( path , Connector.READ );

            e=fconn.list();
        }
        catch ( Exception exception )
        {
            Logger.log( exception.getMessage() , false );
        }

        if ( fconn != null )
            try
            {
                fconn.close();
            }
            catch ( Exception exception )
            {
            }

        if ( e != null )
        {
            String extension=".m3u";

            while ( e.hasMoreElements() )
            {
                String fileName=(String)e.nextElement();

                if ( fileName.toLowerCase().endsWith( extension ) )
                {
                    mediaItem=new MediaItem( "PI" , icons[ 7 ] , fileName.substring( 0 , fileName.lastIndexOf( '.' ) ) );

                    addItem( mediaItem );
                }
                else if ( fileName.endsWith( "/" ) )
                {
                    mediaItem=new MediaItem( null , icons[ 12 ] , fileName );

                    addItem( mediaItem );
                }
            }
        }
    }

    private void showFiles()
    {
        openRoot( "file:///" );

        for ( Enumeration e=FileSystemRegistry.listRoots() ; e.hasMoreElements() ;  )
            addItem( new MediaItem( null , icons[ 11 ] , (String)e.nextElement() ) );

        pushCategory( Presets.byName( "FLST" ) );
    }

    private void showRecent()
    {
        openRoot( "recenet:///" );

        playlist=App.getInstance().getRecentPlaylist();

        loadEntries( playlist );
    }

    /**
     * Uses the downloaded recommendation list if there is one. Otherwise it shows a DL popup with
     * transitions switched off just for that call, then restores the setting and starts
     * RecommLoadThread.
     */
    private void showRecommendations()
    {
        openRoot( "recomment:///" );

        if ( RecommDownloader.recommList == null )
        {
            boolean savedTransitions=Config.transitionsEnabled;

            Config.transitionsEnabled=false;

            showPopup( "DL" , Strings.values[ 112 ] , new String[]{Strings.values[ 190 ]} , 0 );

            Config.transitionsEnabled=savedTransitions;

            new RecommLoadThread( this ).start();
        }
        else
        {
            showRecommList( RecommDownloader.recommList );
        }

        pushCategory( Presets.byName( "MLIB" ) );
    }

    /**
     * Shows one level of a recommendation list. Entries with sub-entries become 'PN' rows named by
     * name; the rest become 'CN' leaf rows named by key. Returns false and adds nothing for a null
     * list or null entries.
     */
    private boolean showRecommList( RecommendList list )
    {
        if ( list == null || list.entries == null )
            return false;

        recommendations=list;

        for ( int i=0 ; i < list.entries.length ; i++ )
        {
            MediaItem mediaItem;

            if ( list.entries[ i ].entries != null )
                mediaItem=new MediaItem( "PN" , icons[ 12 ] , list.entries[ i ].name );

            else
                mediaItem=new MediaItem( "CN" , icons[ 2 ] , list.entries[ i ].key );

            addItem( mediaItem );
        }

        return true;
    }

    /**
     * Enters a source root: clears the rows, sets path and puts the back row at row 0, so entry
     * indices are row - 1.
     */
    private void openRoot( String rootPath )
    {
        clear();

        path=rootPath;

        addItem( backItem );

        setLoading( false );
    }

    /**
     * null means the playlist source. The path is applied by the next reload.
     */
    public final void setPendingPath( String path )
    {
        if ( path == null )
            path="playlist:///";

        pendingPath=path;
    }

    public final Playlist findPlaylist( String path )
    {
        String localPath=path;
        Playlist pl=null;

        if ( path != null )
        {
            if ( playlist != null && path.equalsIgnoreCase( playlist.getPath() ) )
                return playlist;

            pl=App.getInstance().getLibrary();

            if ( path.equals( pl.getPath() ) )
                return pl;

            pl=App.getInstance().getRecentPlaylist();

            if ( path.equals( pl.getPath() ) )
                return pl;

            pl=null;

            if ( path.startsWith( "file:///" ) )
                return new Playlist( path );

            if ( path.startsWith( "library:///" ) )
            {
                int type=-1;
                Vector groups;
                String categoryPath;

                path=path.substring( "library:///".length() );

                if ( path.startsWith( "FOLDER/" ) )
                    type=0;

                else if ( path.startsWith( "ARTIST/" ) )
                    type=1;

                else if ( path.startsWith( "ALBUM/" ) )
                    type=2;

                else if ( path.startsWith( "GENRE/" ) )
                    type=3;

                // Groups are rebuilt from the library here, so their numbering follows the
                // library's current entry order.
                if ( ( groups=buildLibraryGroups( type ) ) != null )
                {
                    Object[] buffer;

                    categoryPath=path.substring( path.indexOf( "/" ) + 1 );

                    // A number that does not parse, or a group out of range, is logged and null is
                    // returned.
                    try
                    {
                        ( pl=(Playlist)( buffer=(Object[])groups.elementAt( Integer.parseInt( categoryPath.substring( 1 , categoryPath.indexOf( "/" ) ) ) - 1 ) )[ 1 ] ).setFilePath( localPath );
                    }
                    catch ( Exception exception )
                    {
                        Logger.log( exception.getMessage() , false );
                    }
                }
            }
            else if ( path.startsWith( "recenet:///" ) )
            {
                // Opening the recent list also sets Config.lastIndex to 1.
                Config.lastIndex=1;

                return App.getInstance().getRecentPlaylist();
            }
        }

        return pl;
    }

    /**
     * Rebuilds the rows for path, optionally focuses a row and animates the change. Source roots,
     * which end '//', open through the show methods. Containers ending '/' are cleared to the back
     * row and filled. Leaves keep the current rows and open what they name. focusText is either
     * '|n/', which selects row n, or a label or tag to search for.
     */
    public final void navigate( String focusText )
    {
        int index;
        Element element;
        int startX=0;
        int startY=0;
        ImageTransition transition=null;

        // A slide is prepared only when transitions are on and the container is the displayed
        // screen. It starts at the current position and leaves by one container width in
        // direction.
        if ( Config.transitionsEnabled
             && findContainer() != null && findContainer() == Display.getInstance().getScreen() )
        {
            startX=getAbsoluteX();

            startY=getAbsoluteY();

            ( transition=new ImageTransition() ).setSource( this );

            transition.setStartPosition( startX , startY );

            transition.setEndPosition( findContainer().getX() + direction * findContainer().getWidth() , startY );
        }

        // A path ending '://' is a root cut back by one step and means the top level.
        if ( path == null || path.endsWith( "://" ) || path == "" )
        {
            path="";
            resetRoot();

            direction=1;
        }
        else
        {
            setBackCategory( category );

            if ( path.endsWith( "/" ) )
            {
                clear();

                addItem( backItem );
            }
            else if ( !path.endsWith( "//" ) )
            {
                // A leaf keeps the current rows, so no slide is shown.
                transition=null;
            }

            if ( path.endsWith( "//" ) )
            {
                if ( path.startsWith( "playlist:///" ) )
                    showPlaylists();

                else if ( path.startsWith( "favourite:///" ) )
                    showFavourites();

                else if ( path.startsWith( "library:///" ) )
                    showLibrary();

                else if ( path.startsWith( "recenet:///" ) )
                    showRecent();

                else if ( path.startsWith( "file:///" ) )
                    showFiles();

                else if ( path.startsWith( "recomment:///" ) )
                    showRecommendations();
            }
            else
            {
                if ( path.startsWith( "playlist:///" ) )
                {
                    if ( path.endsWith( "//" ) )
                    {
                        showPlaylists();
                    }
                    else
                    {
                        // A leaf is cut back to its container and that playlist is made current.
                        // The path and the selected row are stored in Config.
                        path=path.substring( 0 , path.lastIndexOf( '/' ) + 1 );

                        selectPlaylist( path );

                        Config.lastPath=path;

                        Config.lastIndex=getSelectedIndex();
                    }
                }
                else if ( path.startsWith( "favourite:///" ) )
                {
                    if ( path.endsWith( "//" ) )
                    {
                        showFavourites();

                        pushCategory( Presets.byName( "MLST" ) );
                    }
                    else if ( path.endsWith( "/" ) )
                    {
                        index=path.indexOf( "|" );

                        int start=path.indexOf( "//" ) + 3;

                        if ( index > 0 )
                        {
                            String fileName=Config.rootPath + "favorite/" + path.substring( start , index ) + path.substring( index + 1 , path.length() - 1 ) + ".m3u";

                            // The playlist object is reused when it already points at that file.
                            if ( playlist == null || !fileName.equalsIgnoreCase( playlist.getPath() ) )
                                playlist=new Playlist( fileName );

                            loadEntries( playlist );
                        }
                        else
                        {
                            loadFavourites( Config.rootPath + "favorite/" + path.substring( start ) );

                            pushCategory( Presets.byName( "MLST" ) );
                        }
                    }
                    else
                    {
                        path=path.substring( 0 , path.lastIndexOf( '/' ) + 1 );

                        selectPlaylist( path );
                    }
                }
                else if ( path.startsWith( "library:///" ) )
                {
                    handleLibraryPath();
                }
                else if ( path.startsWith( "recenet:///" ) )
                {
                    if ( path.endsWith( "//" ) )
                    {
                        showRecent();
                    }
                    else
                    {
                        path=path.substring( 0 , path.lastIndexOf( '/' ) + 1 );

                        selectPlaylist( path );
                    }
                }
                else if ( path.startsWith( "file:///" ) )
                {
                    showFileBrowser();
                }
                else if ( path.startsWith( "recomment:///" ) )
                {
                    if ( path.endsWith( "//" ) )
                    {
                        showRecommendations();
                    }
                    else if ( path.endsWith( "/" ) && RecommDownloader.recommList.entries != null )
                    {
                        index=-1;

                        try
                        {
                            index=Integer.parseInt( path.substring( path.lastIndexOf( '|' ) + 1 , path.length() - 1 ) ) - 1;
                        }
                        catch ( Exception exception )
                        {
                        }

                        if ( index >= 0 && index < RecommDownloader.recommList.entries.length )
                            showRecommList( RecommDownloader.recommList.entries[ index ] );
                    }
                    else
                    {
                        // A 'CN' leaf opens the URL of the selected row in the current
                        // recommendation level, with the analytics key added as the ggv parameter.
                        path=path.substring( 0 , path.lastIndexOf( '/' ) + 1 );

                        if ( recommendations != null && recommendations.entries != null && ( index=getSelectedIndex() - 1 ) >= 0 && index < recommendations.entries.length )
                        {
                            MultiME.out.println( TextUtils.urlEncode( Config.analyticsKey ) );

                            App.getInstance().openUrl( recommendations.entries[ index ].url + "&ggv=" + TextUtils.urlEncode( Config.analyticsKey ) );
                        }
                    }
                }
            }
        }

        // Rows are refreshed before the focus step below searches them.
        refreshView();

        if ( focusText != null )
        {
            boolean followDefault;

            // A '|n/' focus text selects row n directly. Example: '|3/' selects row 3. Text that
            // does not parse falls back to matching rows.
            if ( ( index=focusText.indexOf( "|" ) + 1 ) > 0 )
                try
                {
                    setSelectedIndex( Integer.parseInt( focusText.substring( index , focusText.length() - 1 ) ) );

                    followDefault=false;
                }
                catch ( Exception exception )
                {
                    followDefault=true;
                }
            else
                followDefault=true;

            // Rows are counted from 0. 'PI' rows match the text between its first and last
            // characters, other tagged rows match the whole text against their tag, and untagged
            // rows against their label. The first match wins.
            if ( followDefault )
            {
                index=0;

                for ( Enumeration e=getItems() ; e.hasMoreElements() ;  )
                {
                    element=(MediaItem)e.nextElement();

                    if ( element.getTag() == "PI" )
                    {
                        if ( focusText.substring( 1 , focusText.length() - 1 ).equals( element.getLabel() ) )
                        {
                            setSelectedIndex( index );
                            break;
                        }
                    }
                    else if ( element.getTag() != null )
                    {
                        if ( focusText.equals( element.getTag() ) )
                        {
                            setSelectedIndex( index );
                            break;
                        }
                    }
                    else if ( focusText.equals( element.getLabel() ) )
                    {
                        setSelectedIndex( index );
                        break;
                    }

                    index++;
                }
            }
        }

        if ( transition != null )
        {
            transition.setTarget( this );

            // The incoming slide starts one container width on the side opposite the outgoing one.
            // It is sized to a quarter of this screen's width through onResize and clipped to the
            // screen's bounds.
            transition.setSourcePosition( findContainer().getX() - direction * findContainer().getWidth() , startY );

            transition.setPosition( startX , startY );

            transition.onResize( getWidth() >> 2 , 0 );

            transition.setClip( new Rect( startX , startY , getWidth() , getHeight() ) );

            Display.getInstance().addTransition( transition );
        }

        findContainer().repaint();
    }

    /**
     * Refreshes the row of entry index and sets its state icon, but only when this screen shows
     * the app's current playlist (paths compared without case). The index is shifted by one to
     * reach the row. A row not yet loaded first gets its title (or file name), artist (or the
     * placeholder) and duration. Type 0 sets the plain icon, 300 and 400 set their own icons, and
     * any other type keeps the current icon.
     */
    public final void updateItem( int index , int type )
    {
        Playlist activePlaylist=App.getInstance().getCurrentPlaylist();

        if ( index >= 0 && this.playlist != null && activePlaylist != null && this.playlist.getPath().equalsIgnoreCase( activePlaylist.getPath() ) )
        {
            String text;
            MediaItem item;

            index++;

            if ( ( item=getItem( index ) ) == null )
                return;

            if ( !item.isLoaded() )
            {
                PlaylistEntry entry;

                if ( ( entry=this.playlist.getEntry( index - 1 ) ) == null )
                    return;

                if ( ( text=entry.fields[ 2 ] ) == null || text.trim().length() == 0 )
                    text=entry.fields[ 1 ];

                item.setLabel( sanitizeName( text ) );

                if ( ( text=entry.fields[ 3 ] ) == null || text.trim().length() == 0 )
                    text=Strings.values[ 111 ];

                item.setSubtitle( text );

                item.setUrl( TextUtils.formatDuration( entry.duration ) );

                item.setLoaded( true );
            }

            switch ( type )
            {
            case 0:
                item.setIcon( icons[ 3 ] );
                break;

            case 300:
                item.setIcon( icons[ 9 ] );
                break;

            case 400:
                item.setIcon( icons[ 8 ] );

                // The type-400 row is remembered so clearHighlight can reset it later.
                pendingItem=item;
                break;

            default:
                break;
            }

            refreshView();
        }

        // Repaints even when no row was updated.
        repaint();
    }

    public final void clearHighlight()
    {
        if ( pendingItem != null )
        {
            pendingItem.setIcon( icons[ 3 ] );
            pendingItem=null;
        }
    }

    /**
     * Adds one row per entry after the existing rows. Each is labelled by title or file name,
     * subtitled by artist or the placeholder, and shows its duration when it is above zero. Rows
     * are then marked as not loaded, so updateItem rebuilds their text when it reaches them.
     * Finally the current row is marked and selected if this is the app's playlist, and the MITM
     * menu is pushed.
     */
    private void loadEntries( Playlist playlist )
    {
        if ( playlist == null )
            return;

        PlaylistEntry entry;
        MediaItem mediaItem;
        String text;

        setLoading( true );

        for ( Enumeration e=playlist.entries() ; e.hasMoreElements() ;  )
        {
            entry=(PlaylistEntry)e.nextElement();

            if ( ( text=entry.fields[ 2 ] ) == null || text.trim().length() == 0 )
                text=entry.fields[ 1 ];

            mediaItem=new MediaItem( null , icons[ 3 ] , sanitizeName( text ) );

            if ( entry.duration > 0 )
                mediaItem.setUrl( TextUtils.formatDuration( entry.duration ) );

            if ( ( text=entry.fields[ 3 ] ) == null || text.trim().length() == 0 )
                text=Strings.values[ 111 ];

            mediaItem.setSubtitle( text );

            addItem( mediaItem );

            mediaItem.setLoaded( false );
        }

        App application=App.getInstance();

        updateItem( application.getCurrentIndex() , application.getMode() );

        if ( application.getCurrentPlaylist() != null && playlist.getPath().equalsIgnoreCase( application.getCurrentPlaylist().getPath() ) )
            setSelectedIndex( application.getCurrentIndex() + 1 );

        setSortable( true );

        setOpen( true );

        pushCategory( Presets.byName( "MITM" ) );
    }

    /**
     * Library root: an all-tracks row plus folder, artist, album and genre rows, each showing its
     * group count. Groups are built once and cached as attributes, which handleLibraryPath reads
     * and removeSelected clears.
     */
    private void showLibrary()
    {
        int type;
        Vector groups;

        openRoot( "library:///" );

        MediaItem allItems=new MediaItem( "TITLE/" , icons[ 3 ] , Strings.values[ 203 ] );

        Playlist library=App.getInstance().getLibrary();

        if ( library != null )
            allItems.setUrl( library.size() + Strings.values[ 206 ] );

        addItem( allItems );

        MediaItem[] groupItems=new MediaItem[ 4 ];

        groupItems[ 0 ]=new MediaItem( "FOLDER/" , icons[ 12 ] , Strings.values[ 64 ] );

        groupItems[ 1 ]=new MediaItem( "ARTIST/" , icons[ 4 ] , Strings.values[ 66 ] );

        groupItems[ 2 ]=new MediaItem( "ALBUM/" , icons[ 5 ] , Strings.values[ 65 ] );

        groupItems[ 3 ]=new MediaItem( "GENRE/" , icons[ 6 ] , Strings.values[ 67 ] );

        for ( type=0 ; type < groupItems.length ; type++ )
        {
            String key=path + groupItems[ type ].getTag();

            if ( ( groups=(Vector)getAttribute( key ) ) == null )
                groups=buildLibraryGroups( type );

            if ( groups != null )
            {
                groupItems[ type ].setUrl( groups.size() + Strings.values[ 206 ] );

                setAttribute( key , groups );
            }
            else
            {
                groupItems[ type ].setUrl( "0" + Strings.values[ 206 ] );
            }

            addItem( groupItems[ type ] );
        }

        setOpen( true );

        setSortable( false );

        pushCategory( Presets.byName( "MLIB" ) );
    }

    /**
     * Handles library paths below the root. 'TITLE/' opens the whole library. A group-type path
     * lists the cached groups as numbered 'PN' rows. A numbered group path opens that group's
     * playlist, and a leaf makes its container current.
     */
    private void handleLibraryPath()
    {
        int iconIndex;

        if ( path.endsWith( "//" ) )
        {
            showLibrary();
        }
        else
        {
            if ( path.endsWith( "/" ) )
            {
                if ( path.endsWith( "TITLE/" ) )
                {
                    App application=App.getInstance();

                    playlist=application.getLibrary();

                    loadEntries( playlist );

                    // The current row is selected only when the library itself is the app's
                    // playlist.
                    if ( playlist == application.getCurrentPlaylist() )
                        setSelectedIndex( application.getCurrentIndex() + 1 );
                }
                else
                {
                    int bound;
                    String key;
                    Vector groups;

                    if ( path.endsWith( "FOLDER/" ) )
                        iconIndex=12;

                    else if ( path.endsWith( "ARTIST/" ) )
                        iconIndex=4;

                    else if ( path.endsWith( "ALBUM/" ) )
                        iconIndex=5;

                    else if ( path.endsWith( "GENRE/" ) )
                        iconIndex=6;

                    else
                        iconIndex=-1;

                    if ( iconIndex < 0 )
                    {
                        // The group is looked up only when the open playlist does not already have
                        // this path.
                        if ( playlist == null || !playlist.getPath().equals( path ) )
                        {
                            bound=path.length() - 2;

                            int ofs=path.lastIndexOf( '/' , bound ) + 1;

                            if ( ( groups=(Vector)getAttribute( path.substring( 0 , ofs ) ) ) != null )
                            {
                                Object[] buffer;
                                Playlist found;

                                key=path.substring( ofs + 1 , bound + 1 );

                                try
                                {
                                    buffer=(Object[])groups.elementAt( Integer.parseInt( key ) - 1 );

                                    ( found=(Playlist)buffer[ 1 ] ).setFilePath( path );

                                    playlist=found;
                                }
                                catch ( Exception exception )
                                {
                                    // the key is a group name rather than a number
                                    for ( int i=0 ; i < groups.size() ; i++ )
                                    {
                                        buffer=(Object[])groups.elementAt( i );

                                        if ( key.equals( (String)buffer[ 0 ] ) )
                                        {
                                            ( found=(Playlist)buffer[ 1 ] ).setFilePath( path );

                                            playlist=found;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        loadEntries( playlist );

                        return;
                    }

                    // A group-type path lists groups from the cache filled by showLibrary. With no
                    // cache entry, only the back row remains.
                    playlist=null;

                    if ( ( groups=(Vector)getAttribute( path ) ) != null )
                    {
                        Object[] buffer;
                        Playlist groupList;

                        setAttribute( path , groups );

                        setLoading( false );

                        for ( int i=0 ; i < groups.size() ; i++ )
                        {
                            MediaItem mediaItem=new MediaItem( "PN" , icons[ iconIndex ] , (String)( buffer=(Object[])groups.elementAt( i ) )[ 0 ] );

                            groupList=(Playlist)buffer[ 1 ];

                            mediaItem.setUrl( groupList.size() + Strings.values[ 206 ] );

                            addItem( mediaItem );
                        }
                    }

                    setSortable( false );

                    pushCategory( Presets.byName( "MLIB" ) );
                }
            }
            else
            {
                path=path.substring( 0 , path.lastIndexOf( '/' ) + 1 );

                selectPlaylist( path );
            }
        }
    }

    /**
     * Groups library entries into [name, playlist] pairs in order of first appearance. Names are
     * compared without case, and the first spelling seen names the group. Type 0 groups by folder:
     * the URL after its first eight characters, up to the last '/'. Types 1-3 group by fields 3, 4
     * and 5; any other type returns null. Each entry is compared against every group found so far.
     */
    private Vector buildLibraryGroups( int type )
    {
        Vector groups=new Vector();

        Playlist library=App.getInstance().getLibrary();

        int columnIndex;

        switch ( type )
        {
        case 0:
            {
                String fullname;

                int i;

                for ( Enumeration e=library.entries() ; e.hasMoreElements() ;  )
                {
                    PlaylistEntry entry;

                    fullname=toWindowsPath( ( entry=(PlaylistEntry)e.nextElement() ).fields[ 0 ].substring( 8 , entry.fields[ 0 ].lastIndexOf( '/' ) + 1 ) );

                    for ( i=0 ; i < groups.size() ; i++ )
                    {
                        Object[] buffer=(Object[])groups.elementAt( i );

                        if ( fullname.equalsIgnoreCase( (String)buffer[ 0 ] ) )
                        {
                            ( (Playlist)buffer[ 1 ] ).addEntry( entry );
                            break;
                        }
                    }

                    if ( i == groups.size() )
                    {
                        Playlist playlist;

                        ( playlist=new Playlist() ).addEntry( entry );

                        groups.addElement( new Object[]{fullname , playlist} );
                    }
                }

                return groups;
            }

        case 1:
            columnIndex=3;
            break;

        case 2:
            columnIndex=4;
            break;

        case 3:
            columnIndex=5;
            break;

        default:
            return null;
        }

        String fullname;

        int i;

        for ( Enumeration e=library.entries() ; e.hasMoreElements() ;  )
        {
            PlaylistEntry entry;

            fullname=toWindowsPath( ( entry=(PlaylistEntry)e.nextElement() ).fields[ columnIndex ] );

            for ( i=0 ; i < groups.size() ; i++ )
            {
                Object[] buffer=(Object[])groups.elementAt( i );

                if ( fullname.equalsIgnoreCase( (String)buffer[ 0 ] ) )
                {
                    ( (Playlist)buffer[ 1 ] ).addEntry( entry );
                    break;
                }
            }

            if ( i == groups.size() )
            {
                Playlist playlist;

                ( playlist=new Playlist() ).addEntry( entry );

                groups.addElement( new Object[]{fullname , playlist} );
            }
        }

        return groups;
    }

    /**
     * Makes the shown playlist the app's current one and sets the app's index to the selected
     * row's entry. With no open playlist, a new one is made for path; otherwise the open
     * playlist's own path is compared. The app's playlist is replaced only when the paths differ,
     * ignoring case.
     */
    private void selectPlaylist( String path )
    {
        App application;
        Playlist activePlaylist=( application=App.getInstance() ).getCurrentPlaylist();

        if ( playlist == null )
            playlist=new Playlist( path );
        else
            path=playlist.getPath();

        if ( activePlaylist == null || !path.equalsIgnoreCase( activePlaylist.getPath() ) )
            application.setCurrentPlaylist( playlist );

        App.getInstance().setCurrentIndex( getSelectedIndex() - 1 );
    }

    /**
     * A folder path lists its contents, with names ending '/' shown as folders. A file path starts
     * FileOpenThread behind a GL progress popup.
     */
    private void showFileBrowser()
    {
        Enumeration entries;
        MediaItem item;

        if ( path.endsWith( "//" ) )
        {
            showFiles();
        }
        else if ( path.endsWith( "/" ) )
        {
            entries=null;

            FileConnection fconn=null;

            try
            {
                fconn=(FileConnection)FakeConnector.open( path , Connector.READ );

                entries=fconn.list();
            }
            catch ( Exception exception )
            {
                Logger.log( exception.getMessage() , false );
            }

            if ( fconn != null )
                try
                {
                    fconn.close();
                }
                catch ( Exception exception )
                {
                }

            if ( entries != null )
            {
                while ( entries.hasMoreElements() )
                {
                    // Rows here are untagged, so pressing one appends its listed name to the
                    // folder path.
                    item=new MediaItem( (String)entries.nextElement() );

                    if ( item.getLabel().endsWith( "/" ) )
                        item.setIcon( icons[ 12 ] );

                    else
                        item.setIcon( icons[ 13 ] );

                    addItem( item );
                }
            }
        }
        else
        {
            showPopup( "GL" , Strings.values[ 112 ] , new String[]{Strings.values[ 185 ] + "..."} , 0 );

            new FileOpenThread( this ).start();
        }
    }

    /**
     * Shows a stored path with backslashes, and with '|' replaced by '_'. Blank input gives the
     * placeholder string. Example: ' E:/A|B/ ' becomes 'E:\A_B\'.
     */
    private static String toWindowsPath( String path )
    {
        if ( path == null || path.trim().length() == 0 )
            return Strings.values[ 111 ];

        path=path.trim();

        path=path.replace( '/' , '\\' );

        path=path.replace( '|' , '_' );

        return path;
    }

    /**
     * Turns a title into a row label. '/' and '|' become '_', so the label cannot break the path
     * syntax when appended to path. Blank input gives the placeholder.
     */
    private static String sanitizeName( String name )
    {
        if ( name == null || name.trim().length() == 0 )
            return Strings.values[ 111 ];

        name=name.trim();

        name=name.replace( '/' , '_' );

        name=name.replace( '|' , '_' );

        return name;
    }

    public final String getPath()
    {
        return path;
    }

    public final void setPathAndNavigate( String path )
    {
        this.path=path;

        navigate( null );
    }

    /**
     * The low byte of flags selects a scheme from Binder. Attributes are set on every call, but
     * the screen repaints only when the index changes.
     */
    public final void applyColorFlags( int flags )
    {
        int index=flags & 0xFF;

        colorIndex=colorIndex & 0xFF;

        setAttributes( Binder.lookup( index ) );

        if ( colorIndex != index )
        {
            colorIndex=index;

            repaint();
        }
    }

    /**
     * Draws only when the container is the displayed screen and skips drawing otherwise.
     */
    public final void repaint()
    {
        if ( findContainer() == Display.getInstance().getScreen() )
            super.repaint();
    }

    /**
     * Handles commands from the LCDUI dialogs this screen opens, told apart by type and title: the
     * genre and favourite lists, the search, rename and new-favourite text boxes, the tag form and
     * info alerts. Flows that finish normally clear editForm and return to the main display. The
     * genre list, the new-favourite prompt, tag writing and info alerts return early and keep
     * their own screen.
     */
    public final void commandAction( Command command , Displayable displayable )
    {
        // MultiME may handle the command first.
        if ( MultiME.previewCommandAction( this , command , displayable ) )
        {
            return;
        }
        else
        {
            if ( displayable instanceof List )
            {
                List list=(List)displayable;

                if ( list.getTitle() == Strings.values[ 67 ] )
                {
                    if ( editForm != null )
                    {
                        // The chosen genre is written as '(n)name' into form item 3 and the form
                        // is shown again; Cancel returns without changing it.
                        if ( command.getCommandType() != Command.CANCEL && editForm.get( 3 ) instanceof TextField )
                        {
                            ( (TextField)editForm.get( 3 ) ).setString( "(" + list.getSelectedIndex() + ")" + list.getString( list.getSelectedIndex() ) );
                        }

                        Display.getInstance().showDisplayable( editForm );

                        return;
                    }
                }
                else
                {
                    if ( command.getCommandType() != Command.CANCEL )
                    {
                        // Row 0 is the 'new favourite' row. Its name is asked for in a text box
                        // titled with that row's text, which is handled in the last TextBox branch
                        // below.
                        if ( list.isSelected( 0 ) )
                        {
                            TextBox textBox=new TextBox( list.getString( 0 ) , "" , 128 , TextField.ANY );

                            textBox.addCommand( new Command( Strings.values[ 1 ] , Command.OK , 0 ) );

                            textBox.addCommand( new Command( Strings.values[ 3 ] , Command.CANCEL , 3 ) );

                            textBox.setCommandListener( this );

                            Display.getInstance().showDisplayable( textBox );

                            return;
                        }
                        else
                        {
                            // An existing favourite is chosen by its listed name, with the .m3u
                            // extension added back.
                            saveFavourite( Config.rootPath + "favorite/" + list.getString( list.getSelectedIndex() ) + ".m3u" );
                        }
                    }
                }
            }
            else if ( displayable instanceof TextBox )
            {
                TextBox textBox=(TextBox)displayable;

                if ( textBox.getTitle() == Strings.values[ 72 ] )
                {
                    if ( command.getCommandType() != Command.CANCEL )
                    {
                        searchText=textBox.getString();

                        // The command's priority selects the direction; see showSearchBox.
                        findItem( searchText , command.getPriority() );
                    }
                }
                else if ( textBox.getTitle() == Strings.values[ 69 ] )
                {
                    if ( command.getCommandType() != Command.CANCEL )
                    {
                        String text;

                        text=textBox.getString().trim();

                        boolean updateLibrary=false;

                        String oldPath;
                        String enteredName=text;

                        // In favourites, the .m3u file is renamed and the extension stays out of
                        // the row label. Elsewhere, path plus label is renamed and the library
                        // entry is moved to the new path.
                        if ( path.startsWith( "favourite:///" ) )
                        {
                            oldPath=Config.rootPath + "favorite/" + getCurrentItem().getLabel() + ".m3u";

                            text=text + ".m3u";
                        }
                        else
                        {
                            oldPath=path + getCurrentItem().getLabel();

                            updateLibrary=true;
                        }

                        new MediaFileManager();

                        if ( MediaFileManager.renameFile( oldPath , text ) )
                        {
                            if ( updateLibrary )
                                renameLibraryEntry( oldPath , path + text );

                            // A folder keeps its trailing '/' in the label.
                            if ( oldPath != null && oldPath.endsWith( "/" ) )
                                text=text + "/";

                            if ( path.startsWith( "favourite:///" ) )
                                text=enteredName;

                            getCurrentItem().setLabel( text );
                        }
                        else
                        {
                            showPopup( null , Strings.values[ 113 ] , new String[]{Strings.values[ 202 ]} , 2 );
                        }
                    }
                }
                else
                {
                    if ( command.getCommandType() == Command.OK )
                    {
                        String fileName;

                        // In new favourite names, path and reserved characters become '_', and a
                        // blank name uses the placeholder. Example: 'a/b:c?' becomes 'a_b_c_.m3u'.
                        if ( ( fileName=textBox.getString() ) == null || fileName.trim().length() == 0 )
                            fileName=Strings.values[ 111 ];

                        else
                            fileName=fileName.trim().replace( '/' , '_' ).replace( '|' , '_' ).replace( '*' , '_' ).replace( '\\' , '_' ).replace( ':' , '_' ).replace( '*' , '_' ).replace( '?' , '_' ).replace( '\"' , '_' ).replace( '<' , '_' ).replace( '>' , '_' );

                        fileName=fileName + ".m3u";

                        saveFavourite( Config.rootPath + "favorite/" + fileName );
                    }
                }
            }
            else if ( displayable instanceof Form )
            {
                if ( currentEntry != null )
                {
                    if ( command.getCommandType() == Command.OK )
                    {
                        Form form=(Form)displayable;

                        // Items are read by position: 0 title, 1 artist, 2 album, 3 genre.
                        String title=( (TextField)form.get( 0 ) ).getString();

                        String artist=( (TextField)form.get( 1 ) ).getString();

                        String album=( (TextField)form.get( 2 ) ).getString();

                        String genre=( (TextField)form.get( 3 ) ).getString();

                        String oldTitle=currentEntry.fields[ 2 ];

                        String oldArtist=currentEntry.fields[ 3 ];

                        String oldAlbum=currentEntry.fields[ 4 ];

                        String oldGenre=currentEntry.fields[ 5 ];

                        title=( title == null ) ? "" : title.trim();

                        artist=( artist == null ) ? "" : artist.trim();

                        album=( album == null ) ? "" : album.trim();

                        genre=( genre == null ) ? "" : genre.trim();

                        oldTitle=( oldTitle == null ) ? "" : oldTitle.trim();

                        oldArtist=( oldArtist == null ) ? "" : oldArtist.trim();

                        oldAlbum=( oldAlbum == null ) ? "" : oldAlbum.trim();

                        oldGenre=( oldGenre == null ) ? "" : oldGenre.trim();

                        // Only a difference after trimming counts. With no change, nothing is
                        // written and the dialog closes.
                        if ( !title.equals( oldTitle ) || !artist.equals( oldArtist ) || !album.equals( oldAlbum ) || !genre.equals( oldGenre ) )
                        {
                            currentEntry.fields[ 2 ]=title;

                            currentEntry.fields[ 3 ]=artist;

                            currentEntry.fields[ 4 ]=album;

                            currentEntry.fields[ 5 ]=genre;

                            String lowerName=currentEntry.fields[ 1 ].toLowerCase();

                            // For .mp3, .aac and .wma files, tags are written on a thread
                            // alongside a progress thread, and the app is reset first if this
                            // entry is playing. The early return leaves the display to those
                            // threads. Other files only set fields[9] to 'USER' and refresh the
                            // row.
                            if ( lowerName.endsWith( ".mp3" ) || lowerName.endsWith( ".aac" ) || lowerName.endsWith( ".wma" ) )
                            {
                                if ( currentEntry == App.getInstance().getPlayingEntry() )
                                {
                                    App.getInstance().reset();
                                }

                                Thread thread=new TagWriteThread( this , lowerName );

                                TagProgressThread progressAlert=new TagProgressThread( this );

                                progressAlert.start();

                                thread.start();

                                return;
                            }
                            else
                            {
                                currentEntry.fields[ 9 ]="USER";

                                finishEdit();
                            }
                        }
                    }
                    else
                    {
                        command.getCommandType();
                    }
                }
            }
            else if ( displayable instanceof Alert )
            {
                // An info alert is shown again instead of closing the dialog flow.
                if ( ( (Alert)displayable ).getType() == AlertType.INFO )
                {
                    Display.getInstance().showDisplayable( displayable );

                    return;
                }
            }

            // Any other outcome drops the tag form and returns to the main screen.
            editForm=null;

            Display.getInstance().makeCurrent();
        }
    }

    /**
     * Refreshes the edited entry's row from its new fields. The row is marked not loaded so
     * updateItem rebuilds its text, using the playing icon for the playing entry and the plain
     * icon otherwise. It is then marked not loaded again so later updates rebuild it as well.
     * Finally the edit ends: editing is cleared and currentEntry set to null.
     */
    private void finishEdit()
    {
        int index;

        index=playlist.indexOf( currentEntry );

        if ( index >= 0 )
        {
            Element item=getItem( index + 1 );

            if ( item != null )
            {
                item.setLoaded( false );

                if ( currentEntry == App.getInstance().getPlayingEntry() )
                    updateItem( index , App.getInstance().getMode() );

                else
                    updateItem( index , 0 );

                item.setLoaded( false );

                playlist.setModified( true );
            }
        }

        currentEntry.editing=false;

        currentEntry=null;
    }

    /**
     * Points the library entry at originalPath to targetPath. It sets field 0 to the target and
     * field 1 to the text after the target's last '/', then marks the library modified. A null
     * target goes straight to replaceEntry and counts as success. A missing entry or a target
     * without '/' returns false.
     */
    private static boolean renameLibraryEntry( String originalPath , String targetPath )
    {
        Playlist playlist;

        if ( originalPath != null && ( playlist=App.getInstance().getLibrary() ) != null )
        {
            if ( targetPath == null )
            {
                playlist.replaceEntry( originalPath , targetPath );

                return true;
            }

            PlaylistEntry entry;

            int slashPos;

            if ( ( entry=playlist.findEntry( originalPath ) ) != null && ( slashPos=targetPath.lastIndexOf( '/' ) + 1 ) > 0 )
            {
                entry.fields[ 1 ]=targetPath.substring( slashPos );

                entry.fields[ 0 ]=targetPath;

                playlist.replaceEntry( originalPath , targetPath );

                playlist.setModified( true );

                return true;
            }
        }

        return false;
    }

    /**
     * Reuses a popup that is showing by replacing its tag, title, buttons and type. Otherwise it
     * creates a popup that cannot be cancelled, listens to it and asks the CoverScreen container
     * to show it.
     */
    private void showPopup( String tag , String title , String[] options , int popupType )
    {
        CoverScreen container;

        if ( popup != null && popup.isShowing() )
        {
            popup.setTag( tag );

            popup.setLabel( title );

            popup.setButtons( options );

            popup.setType( popupType );

            popup.repaint();
        }
        else
        {
            popup=new Popup( tag , title , options , popupType );

            popup.setCancellable( false );

            popup.addListener( this );

            if ( ( container=(CoverScreen)findContainer() ) != null )
            {
                container.showPopup( popup , Config.transitionsEnabled );
            }
        }
    }

    /**
     * Adds the current row, or every marked row, to the favourite file at path and saves it. The
     * app's current playlist is used when its path equals path; otherwise a new playlist for that
     * file is made. Rows are taken from the open playlist's entries, or, in the file browser, from
     * file names whose extension is supported and not excluded.
     */
    private void saveFavourite( String path )
    {
        Playlist targetList=App.getInstance().getCurrentPlaylist();

        if ( targetList == null || ( targetList.getPath() == null ) || !targetList.getPath().equals( path ) )
            targetList=new Playlist( path );

        if ( playlist != null )
        {
            int currentIndex=0;
            Enumeration e;

            if ( getSelectionMode() == 2 )
            {
                for ( e=getItems() ; e.hasMoreElements() ;  )
                {
                    Element item;

                    // currentIndex counts rows from 0, so row r adds entry r - 1. The back row is
                    // not selectable, so it never asks for entry -1.
                    if ( ( item=(MediaItem)e.nextElement() ) != null && item.isSelectable() && item.isSelected() )
                        targetList.addEntry( playlist.getEntry( currentIndex - 1 ) );

                    currentIndex++;
                }

                setSelectionMode( 0 );
            }
            else
            {
                // Only the selected row is used; the back row at 0 adds nothing.
                if ( ( currentIndex=getSelectedIndex() - 1 ) >= 0 )
                    targetList.addEntry( playlist.getEntry( currentIndex ) );
            }
        }
        else
        {
            Element item;
            String name;
            PlaylistEntry entry;
            String suffix;
            int lastDot;

            if ( getSelectionMode() == 2 )
            {
                for ( Enumeration e=getItems() ; e.hasMoreElements() ;  )
                {
                    if ( ( item=(MediaItem)e.nextElement() ) != null && item.isSelectable() && item.isSelected() && ( lastDot=( name=item.getLabel() ).lastIndexOf( '.' ) ) > 0 )
                    {
                        // The extension plus '|' is searched for in the list strings. Example:
                        // 'Song.MP3' gives '.mp3|', which must be found past the first character
                        // of supportedExtensions and not at all in excludedExtensions.
                        suffix=( name.substring( lastDot ) + '|' ).toLowerCase();

                        if ( ( Config.supportedExtensions.indexOf( suffix ) > 0 ) && ( Config.excludedExtensions.indexOf( suffix ) < 0 ) )
                        {
                            ( entry=new PlaylistEntry() ).fields[ 1 ]=name;

                            entry.fields[ 0 ]=this.path + name;

                            targetList.addEntry( entry );
                        }
                    }
                }

                setSelectionMode( 0 );
            }
            else
            {
                if ( ( item=getCurrentItem() ) != null && ( lastDot=( name=item.getLabel() ).lastIndexOf( '.' ) ) > 0 )
                {
                    suffix=( name.substring( lastDot ) + '|' ).toLowerCase();

                    if ( ( Config.supportedExtensions.indexOf( suffix ) > 0 ) && ( Config.excludedExtensions.indexOf( suffix ) < 0 ) )
                    {
                        ( entry=new PlaylistEntry() ).fields[ 1 ]=name;

                        entry.fields[ 0 ]=this.path + name;

                        targetList.addEntry( entry );
                    }
                }
            }
        }

        targetList.setModified( true );

        MediaFileManager.savePlaylist( targetList );
    }

    /**
     * Selects the next row whose label contains query, ignoring case. A forward search starts
     * after the selection and wraps through row 0. A backward search starts before it and wraps
     * from row 1 to the last row. It stops without a change when it comes back to the start or
     * meets a null row. Example: with five rows and row 3 selected, a forward search checks 4, 0,
     * 1, 2.
     */
    private void findItem( String query , int mode )
    {
        if ( query == null )
            return;

        if ( ( query=query.trim() ).length() == 0 )
            return;

        query=query.toLowerCase();

        int start=0;

        boolean reverse=false;

        if ( mode >= 0 )
        {
            start=getSelectedIndex();

            if ( mode > 1 )
                reverse=true;
        }

        if ( reverse )
        {
            int i=start - 1;

            while ( i != start )
            {
                Element item;

                if ( ( item=getItem( i ) ) == null )
                    break;

                if ( item.getLabel() == null || item.getLabel().toLowerCase().indexOf( query ) < 0 )
                {
                    // wrap around, skipping the back entry at index 0
                    if ( --i <= 0 )
                        i=getItemCount() - 1;
                }
                else
                {
                    setSelectedIndex( i );

                    return;
                }
            }
        }
        else
        {
            int i=( start + 1 ) % getItemCount();

            while ( i != start )
            {
                Element item;

                if ( ( item=getItem( i ) ) == null )
                    break;

                if ( item.getLabel() == null || item.getLabel().toLowerCase().indexOf( query ) < 0 )
                    i=( i + 1 ) % getItemCount();

                else
                {
                    setSelectedIndex( i );

                    return;
                }
            }
        }
    }

    /**
     * Keeps command states in line with the selected row. On the back row, the row commands are
     * all disabled, and leaving it enables them again. Move up (59) is off on row 1 and move down
     * (60) on the last row; each is enabled again when the selection leaves that row.
     */
    public final void updateCommands( int oldIndex , int newIndex )
    {
        if ( newIndex == 0 )
        {
            Presets.commands[ 59 ].setEnabled( false );

            Presets.commands[ 56 ].setEnabled( false );

            Presets.commands[ 57 ].setEnabled( false );

            Presets.commands[ 58 ].setEnabled( false );

            Presets.commands[ 55 ].setEnabled( false );

            Presets.commands[ 64 ].setEnabled( false );

            Presets.commands[ 49 ].setEnabled( false );

            Presets.commands[ 53 ].setEnabled( false );

            Presets.commands[ 54 ].setEnabled( false );

            Presets.commands[ 60 ].setEnabled( false );

            Presets.commands[ 101 ].setEnabled( false );

            Presets.commands[ 95 ].setEnabled( false );

            return;
        }

        if ( oldIndex != newIndex )
        {
            if ( oldIndex == 0 )
            {
                Presets.commands[ 59 ].setEnabled( true );

                Presets.commands[ 56 ].setEnabled( true );

                Presets.commands[ 57 ].setEnabled( true );

                Presets.commands[ 58 ].setEnabled( true );

                Presets.commands[ 55 ].setEnabled( true );

                Presets.commands[ 64 ].setEnabled( true );

                Presets.commands[ 49 ].setEnabled( true );

                Presets.commands[ 53 ].setEnabled( true );

                Presets.commands[ 54 ].setEnabled( true );

                Presets.commands[ 60 ].setEnabled( true );

                Presets.commands[ 101 ].setEnabled( true );

                Presets.commands[ 95 ].setEnabled( true );
            }
            else if ( oldIndex == 1 )
            {
                Presets.commands[ 59 ].setEnabled( true );
            }
            else if ( oldIndex == getItemCount() - 1 )
            {
                Presets.commands[ 60 ].setEnabled( true );
            }

            if ( newIndex == 1 )
                Presets.commands[ 59 ].setEnabled( false );

            if ( newIndex == getItemCount() - 1 )
                Presets.commands[ 60 ].setEnabled( false );
        }
    }

    /**
     * Opens the genre list from the tag form's genre field. commandAction recognises it by its
     * title and writes the choice back into the form.
     */
    public final void commandAction( Command command , Item item )
    {
        List categories;
        ( categories=new List( Strings.values[ 67 ] , List.IMPLICIT ) ).addCommand( new Command( Strings.values[ 1 ] , Command.OK , 0 ) );

        categories.addCommand( new Command( Strings.values[ 3 ] , Command.CANCEL , 1 ) );

        for ( int i=0 ; i < Tags.genreNames.length ; i++ )
            categories.append( Tags.genreNames[ i ] , null );

        categories.setCommandListener( this );

        Display.getInstance().showDisplayable( categories );
    }

    /**
     * After the default key handling, key code -8 removes the current or marked rows.
     */
    public final void handleKey( int keyCode )
    {
        super.handleKey( keyCode );

        if ( keyCode == -8 )
        {
            removeSelected();
        }
    }

    /**
     * Builds a playlist stored as data/Default.db from the file browser's rows and makes it the
     * app's current playlist on screen 0. In selection mode 2, marked folders are scanned and
     * marked files need a supported, not excluded extension; the loop stops once the popup field
     * is cleared. A single .m3u row is opened directly instead. A single other file is added
     * without the extension check, with its name lowercased in field 1.
     */
    static void exportToDefault( PlaylistScreen playlistScreen )
    {
        Playlist playlist=new Playlist();

        playlist.setFilePath( Config.rootPath + "data/" + "Default.db" );

        if ( playlistScreen.getSelectionMode() == 2 )
        {
            Enumeration e;

            for ( e=playlistScreen.getItems() ; playlistScreen.popup != null && e.hasMoreElements() ;  )
            {
                Element item;

                if ( ( item=(MediaItem)e.nextElement() ) != null && item.isSelectable() && item.isSelected() )
                {
                    String name=item.getLabel();

                    String fullPath=playlistScreen.path + name;

                    if ( name.endsWith( "/" ) )
                    {
                        scanDirectory( playlist , fullPath );

                        continue;
                    }

                    int lastDot;

                    if ( ( lastDot=name.lastIndexOf( '.' ) ) > 0 )
                    {
                        String suffix=( name.substring( lastDot ) + '|' ).toLowerCase();

                        if ( Config.supportedExtensions.indexOf( suffix ) > 0 && Config.excludedExtensions.indexOf( suffix ) < 0 )
                        {
                            PlaylistEntry entry;

                            ( entry=new PlaylistEntry() ).fields[ 1 ]=name;

                            entry.fields[ 0 ]=fullPath;

                            playlist.addEntry( entry );
                        }
                    }
                }
            }

            playlistScreen.setSelectionMode( 0 );
        }
        else
        {
            Element item;
            String name;

            if ( ( item=playlistScreen.getCurrentItem() ) != null && item != playlistScreen.backItem )
            {
                name=item.getLabel().toLowerCase();

                String fullPath=playlistScreen.path + item.getLabel();

                if ( name.endsWith( ".m3u" ) )
                {
                    new MediaFileManager().openFile( fullPath , (Popup)null );

                    return;
                }

                if ( name.endsWith( "/" ) )
                {
                    scanDirectory( playlist , fullPath );
                }
                else
                {
                    PlaylistEntry entry;

                    ( entry=new PlaylistEntry() ).fields[ 1 ]=name;

                    entry.fields[ 0 ]=fullPath;

                    playlist.addEntry( entry );
                }
            }
        }

        playlist.setCurrentIndex( -1 );

        App.getInstance().setCurrentPlaylist( playlist );

        App.getInstance().setCurrentIndex( 0 );

        App.getInstance().setScreen( App.screens[ 0 ] );
    }

    /**
     * Package-level static accessors to private state and methods.
     */
    static Element currentScreenOf( PlaylistScreen playlistScreen )
    {
        return playlistScreen.findContainer();
    }

    static Popup popupOf( PlaylistScreen playlistScreen )
    {
        return playlistScreen.popup;
    }

    /**
     * Clears the popup field, which ends the export and delete loops at their next check.
     */
    static void clearPopup( PlaylistScreen playlistScreen , Popup popup )
    {
        playlistScreen.popup=null;
    }

    /**
     * Deletes lyric files for the current entry, or for each marked row's entry (row i gives entry
     * i - 1). During the loop, the row's label is shown on the popup as progress, and clearing the
     * popup stops the loop.
     */
    static void deleteSelectedLyrics( PlaylistScreen playlistScreen )
    {
        if ( playlistScreen.playlist != null )
        {
            MediaFileManager mediaFileManager=new MediaFileManager();

            if ( playlistScreen.getSelectionMode() == 2 )
            {
                for ( int i=1 ; i < playlistScreen.getItemCount() ; i++ )
                {
                    Element item=playlistScreen.getItem( i );

                    if ( playlistScreen.popup == null )
                        break;

                    if ( item != null && item.isSelectable() && item.isSelected() )
                    {
                        playlistScreen.popup.setButtons( new String[]{Strings.values[ 191 ] , item.getLabel()} );

                        playlistScreen.popup.repaint();

                        mediaFileManager.deleteLyricFiles( playlistScreen.playlist.getEntry( i - 1 ) );
                    }
                }

                playlistScreen.setSelectionMode( 0 );

                return;
            }

            Element item;

            if ( ( item=playlistScreen.getCurrentItem() ) != null && item.isSelectable() )
                mediaFileManager.deleteLyricFiles( playlistScreen.playlist.getEntry( playlistScreen.getSelectedIndex() - 1 ) );
        }
    }

    /**
     * Same walk as deleteSelectedLyrics, but deletes cover files.
     */
    static void deleteSelectedCovers( PlaylistScreen playlistScreen )
    {
        if ( playlistScreen.playlist != null )
        {
            MediaFileManager mediaFileManager=new MediaFileManager();

            if ( playlistScreen.getSelectionMode() == 2 )
            {
                for ( int i=1 ; i < playlistScreen.getItemCount() ; i++ )
                {
                    Element item=playlistScreen.getItem( i );

                    if ( playlistScreen.popup == null )
                        break;

                    if ( item != null && item.isSelectable() && item.isSelected() )
                    {
                        playlistScreen.popup.setButtons( new String[]{Strings.values[ 191 ] , item.getLabel()} );

                        playlistScreen.popup.repaint();

                        mediaFileManager.deleteCoverFiles( playlistScreen.playlist.getEntry( i - 1 ) );
                    }
                }

                playlistScreen.setSelectionMode( 0 );

                return;
            }

            Element item;

            if ( ( item=playlistScreen.getCurrentItem() ) != null && item.isSelectable() )
                mediaFileManager.deleteCoverFiles( playlistScreen.playlist.getEntry( playlistScreen.getSelectedIndex() - 1 ) );
        }
    }

    static String pathOf( PlaylistScreen playlistScreen )
    {
        return playlistScreen.path;
    }

    static Playlist playlistOf( PlaylistScreen playlistScreen )
    {
        return playlistScreen.playlist;
    }

    /**
     * Calls renameLibraryEntry with a null target, so replaceEntry receives null and true is
     * returned whenever a library exists.
     */
    static boolean renameInLibrary( PlaylistScreen playlistScreen , String originalPath , String targetPath )
    {
        return renameLibraryEntry( originalPath , null );
    }

    /**
     * Shows an untagged type-2 popup with the given title and options, whatever tag and type are
     * passed. Its confirming result therefore matches neither the DC nor the DL branch of
     * handleEvent.
     */
    static void showPopupFor( PlaylistScreen playlistScreen , String tag , String title , String[] options , int popupType )
    {
        playlistScreen.showPopup( null , title , options , 2 );
    }

    static boolean showRecommListFor( PlaylistScreen playlistScreen , RecommendList list )
    {
        return playlistScreen.showRecommList( list );
    }

    static void setPath( PlaylistScreen playlistScreen , String path )
    {
        playlistScreen.path=path;
    }

    static PlaylistEntry currentEntryOf( PlaylistScreen playlistScreen )
    {
        return playlistScreen.currentEntry;
    }

    static void finishEditFor( PlaylistScreen playlistScreen )
    {
        playlistScreen.finishEdit();
    }

    /**
     * Reports the class load to MultiME when the class initialises; staticClinitSuperClone makes
     * the same call.
     */
    static
    {
        MultiME.classLoaded( "cl" );
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded( "cl" );
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
