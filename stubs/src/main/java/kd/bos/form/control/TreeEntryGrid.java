// Stand-in for the platform's tree entry grid (rows linked by "pid").
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
