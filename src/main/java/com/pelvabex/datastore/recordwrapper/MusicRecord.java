package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.io.IOException;

/**
 * Record wrapper for FileService music file records. 
 */
public class MusicRecord extends FileGroupRecord {
    /** Field name in record */
    public static final String GENRE        = "genre";
    /** Field name in record */
    public static final String ALBUM_ART    = "album_art";
    /** Field name in record */
    public static final String ALBUM_ARTIST = "album_artist";
    /** Field name in record */
    public static final String POSITION     = "position";
    /** Field name in record */
    public static final String SAMPLE_RATE  = "sample_rate";
    /** Field name in record */
    public static final String TOC          = "toc";
    /** Field name in record */
    public static final String PLAY_COUNT   = "play_count";
    /** Field name in record */
    public static final String DISK_NUM     = "disc_num";
    /** Field name in record */
    public static final String CHANNELS     = "channels";
    /** Field name in record */
    public static final String META_TYPE    = "meta_type";
    /** Field name in record */
    public static final String DURATION     = "duration";
    /** Field name in record */
    public static final String SKIP_COUNT   = "skip_count";
    /** Field name in record */
    public static final String TRACK_NUM    = "track_num";
    /** Field name in record */
    public static final String SONG_TITLE   = "song_title";
    /** Field name in record */
    public static final String YEAR         = "year";
    /** Field name in record */
    public static final String RATING       = "rating";
    /** Field name in record */
    public static final String ARTIST       = "artist";
    /** Field name in record */
    public static final String ALBUM_TITLE  = "album_title";
    /** Field name in record */
    public static final String BIT_RATE     = "bit_rate";
    /** Field name in record */
    public static final String META_SIZE    = "meta_size";

    /**
     * Wraps an existing record. The hierarchy map in Metadata passes null for its prototype.
     */
    public MusicRecord(Record record)
    {
        super(record);
    }
    
    /**
     * Creates a wrapper around a new empty record. Use this together with buildGroup to create a
     * music object.
     */
    public MusicRecord()
    {
        super(new Record());
    }

    /**
     * Gets field value for <code>genre</code>
     * @return String object value for genre field.
     */
    public final String getGenre() throws RecordException { return getStringValue(GENRE); }

    /**
     * Sets field value for <code>genre</code>
     * @param genre String object value for genre field.
     */
    public final void setGenre(String genre) throws RecordException { setValue(GENRE, genre); }

    /**
     * Gets field value for <code>album_art</code>
     * @return Path object value for album_art field.
     */
    public final Path getAlbumArt() throws RecordException { return getPathValue(ALBUM_ART); }

    /**
     * Sets field value for <code>album_art</code>
     * @param album_art Path object value for album_art field.
     */
    public final void setAlbumArt(Path album_art) throws RecordException { setValue(ALBUM_ART, album_art); }

    /**
     * Gets field value for <code>album_artist</code>
     * @return String object value for album_artist field.
     */
    public final String getAlbumArtist() throws RecordException { return getStringValue(ALBUM_ARTIST); }

    /**
     * Sets field value for <code>album_artist</code>
     * @param album_artist String object value for album_artist field.
     */
    public final void setAlbumArtist(String album_artist) throws RecordException { setValue(ALBUM_ARTIST, album_artist); }

    /**
     * Gets field value for <code>position</code>
     * @return UnsignedLong object value for position field.
     */
    public final UnsignedLong getPosition() throws RecordException { return getUIntValue(POSITION); }

    /**
     * Sets field value for <code>position</code>
     * @param position UnsignedLong object value for position field.
     */
    public final void setPosition(UnsignedLong position) throws RecordException { setValue(POSITION, position); }

    /**
     * Gets field value for <code>sample_rate</code>
     * @return UnsignedLong object value for sample_rate field.
     */
    public final UnsignedLong getSampleRate() throws RecordException { return getUIntValue(SAMPLE_RATE); }

    /**
     * Sets field value for <code>sample_rate</code>
     * @param sample_rate UnsignedLong object value for sample_rate field.
     */
    public final void setSampleRate(UnsignedLong sample_rate) throws RecordException { setValue(SAMPLE_RATE, sample_rate); }

    /**
     * Gets field value for <code>toc</code>
     * @return byte[] object value for toc field.
     */
    public final byte[] getToc() throws RecordException { return getBinaryValue(TOC); }

    /**
     * Sets field value for <code>toc</code>
     * @param toc byte[] object value for toc field.
     */
    public final void setToc(byte[] toc) throws RecordException { setValue(TOC, toc); }

    /**
     * Gets field value for <code>play_count</code>
     * @return UnsignedLong object value for play_count field.
     */
    public final UnsignedLong getPlayCount() throws RecordException { return getUIntValue(PLAY_COUNT); }

    /**
     * Sets field value for <code>play_count</code>
     * @param play_count UnsignedLong object value for play_count field.
     */
    public final void setPlayCount(UnsignedLong play_count) throws RecordException { setValue(PLAY_COUNT, play_count); }

    /**
     * Gets field value for <code>disc_num</code>
     * @return UnsignedLong object value for disc_num field.
     */
    public final UnsignedLong getDiscNum() throws RecordException { return getUIntValue(DISK_NUM); }

    /**
     * Sets field value for <code>disc_num</code>
     * @param disc_num UnsignedLong object value for disc_num field.
     */
    public final void setDiscNum(UnsignedLong disc_num) throws RecordException { setValue(DISK_NUM, disc_num); }

    /**
     * Gets field value for <code>channels</code>
     * @return UnsignedLong object value for channels field.
     */
    public final UnsignedLong getChannels() throws RecordException { return getUIntValue(CHANNELS); }

    /**
     * Sets field value for <code>channels</code>
     * @param channels UnsignedLong object value for channels field.
     */
    public final void setChannels(UnsignedLong channels) throws RecordException { setValue(CHANNELS, channels); }

    /**
     * Gets field value for <code>meta_type</code>
     * @return UnsignedLong object value for meta_type field.
     */
    public final UnsignedLong getMetaType() throws RecordException { return getUIntValue(META_TYPE); }

    /**
     * Sets field value for <code>meta_type</code>
     * @param meta_type UnsignedLong object value for meta_type field.
     */
    public final void setMetaType(UnsignedLong meta_type) throws RecordException { setValue(META_TYPE, meta_type); }

    /**
     * Gets field value for <code>duration</code>
     * @return UnsignedLong object value for duration field.
     */
    public final UnsignedLong getDuration() throws RecordException { return getUIntValue(DURATION); }

    /**
     * Sets field value for <code>duration</code>
     * @param duration UnsignedLong object value for duration field.
     */
    public final void setDuration(UnsignedLong duration) throws RecordException { setValue(DURATION, duration); }

    /**
     * Gets field value for <code>skip_count</code>
     * @return UnsignedLong object value for skip_count field.
     */
    public final UnsignedLong getSkipCount() throws RecordException { return getUIntValue(SKIP_COUNT); }

    /**
     * Sets field value for <code>skip_count</code>
     * @param skip_count UnsignedLong object value for skip_count field.
     */
    public final void setSkipCount(UnsignedLong skip_count) throws RecordException { setValue(SKIP_COUNT, skip_count); }

    /**
     * Gets field value for <code>track_num</code>
     * @return UnsignedLong object value for track_num field.
     */
    public final UnsignedLong getTrackNum() throws RecordException { return getUIntValue(TRACK_NUM); }

    /**
     * Sets field value for <code>track_num</code>
     * @param track_num UnsignedLong object value for track_num field.
     */
    public final void setTrackNum(UnsignedLong track_num) throws RecordException { setValue(TRACK_NUM, track_num); }

    /**
     * Gets field value for <code>song_title</code>
     * @return String object value for song_title field.
     */
    public final String getSongTitle() throws RecordException { return getStringValue(SONG_TITLE); }

    /**
     * Sets field value for <code>song_title</code>
     * @param song_title String object value for song_title field.
     */
    public final void setSongTitle(String song_title) throws RecordException { setValue(SONG_TITLE, song_title); }

    /**
     * Gets field value for <code>year</code>
     * @return UnsignedLong object value for year field.
     */
    public final UnsignedLong getYear() throws RecordException { return getUIntValue(YEAR); }

    /**
     * Sets field value for <code>year</code>
     * @param year UnsignedLong object value for year field.
     */
    public final void setYear(UnsignedLong year) throws RecordException { setValue(YEAR, year); }

    /**
     * Gets field value for <code>rating</code>
     * @return UnsignedLong object value for rating field.
     */
    public final UnsignedLong getRating() throws RecordException { return getUIntValue(RATING); }

    /**
     * Sets field value for <code>rating</code>
     * @param rating UnsignedLong object value for rating field.
     */
    public final void setRating(UnsignedLong rating) throws RecordException { setValue(RATING, rating); }

    /**
     * Gets field value for <code>artist</code>
     * @return String object value for artist field.
     */
    public final String getArtist() throws RecordException { return getStringValue(ARTIST); }

    /**
     * Sets field value for <code>artist</code>
     * @param artist String object value for artist field.
     */
    public final void setArtist(String artist) throws RecordException { setValue(ARTIST, artist); }

    /**
     * Gets field value for <code>album_title</code>
     * @return String object value for album_title field.
     */
    public final String getAlbumTitle() throws RecordException { return getStringValue(ALBUM_TITLE); }

    /**
     * Sets field value for <code>album_title</code>
     * @param album_title String object value for album_title field.
     */
    public final void setAlbumTitle(String album_title) throws RecordException { setValue(ALBUM_TITLE, album_title); }

    /**
     * Gets field value for <code>bit_rate</code>
     * @return UnsignedLong object value for bit_rate field.
     */
    public final UnsignedLong getBitRate() throws RecordException { return getUIntValue(BIT_RATE); }

    /**
     * Sets field value for <code>bit_rate</code>
     * @param bit_rate UnsignedLong object value for bit_rate field.
     */
    public final void setBitRate(UnsignedLong bit_rate) throws RecordException { setValue(BIT_RATE, bit_rate); }

    /**
     * Gets field value for <code>meta_size</code>
     * @return UnsignedLong object value for meta_size field.
     */
    public final UnsignedLong getMetaSize() throws RecordException { return getUIntValue(META_SIZE); }

    /**
     * Sets field value for <code>meta_size</code>
     * @param meta_size UnsignedLong object value for meta_size field.
     */
    public final void setMetaSize(UnsignedLong meta_size) throws RecordException { setValue(META_SIZE, meta_size); }

    /**
     * Full type chain. It must equal Metadata.HIERARCHY_MUSIC for the factory lookup to return
     * this class.
     */
    protected String getValidType()
    { return "ScMusic.ScFileGroup.ScDatastoreObject"; }

    /**
     * Factory hook called on the prototype. It returns a new wrapper around rec.
     */
    public DatastoreObjectRecord construct(Record rec)
    { return new MusicRecord(rec); }

    /** method init record for first usage */
    public void buildGroup(String filePath, String parentPath, long uid, long volumeId, long fileCounter)throws RecordException, IOException
    {
        // The base group fields are set first. The music-specific defaults below add to them and
        // never replace them.
        super.buildGroup(filePath, parentPath, uid, volumeId, fileCounter);
        // Bit rate, duration and meta size start at zero, so each field is present with a value
        // until real metadata is known.
        setBitRate(UnsignedLong.ZERO);
        setDuration(UnsignedLong.ZERO);
        setMetaSize(UnsignedLong.ZERO);
    }

}
