/*
 * Maintains a triangle mesh over a bitmap and renders it by drawing each fully visible triangle
 * onto a new bitmap of the same size. The mesh starts from FoldTriangle.splitIntoTriangles.
 * addSite inserts a point by splitting the triangle that contains it into three, then checks each
 * outer edge with legalizeEdge, which flips illegal shared edges and recurses onto the edges the
 * flip exposes. Sites are kept in insertion order so that removeSites and rebuild can regenerate
 * the whole mesh from scratch. Both lists are CopyOnWriteArrayList, so iterating cells while the
 * mesh changes works on a snapshot instead of throwing.
 */
package motion.panchdev.livephoto.animation.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import motion.panchdev.livephoto.animation.geometry.CornerPoint;
import motion.panchdev.livephoto.animation.geometry.FoldTriangle;
import motion.panchdev.livephoto.animation.geometry.LineSegment;

public class Mosaic {
    private Bitmap image;
    /**
     * Inserted points in insertion order; rebuild replays them in this order.
     */
    private List<CornerPoint> sites = new CopyOnWriteArrayList<>();
    private List<FoldTriangle> cells = new CopyOnWriteArrayList<>();

    public Mosaic(Bitmap image) {
        this.image = image;
        cells.addAll(FoldTriangle.splitIntoTriangles(image));
    }


    //Flip the edge shared by the two cells
    private List<FoldTriangle> splitCell(FoldTriangle t1, FoldTriangle t2) {
        List<FoldTriangle> triangles = new CopyOnWriteArrayList<>();
        cells.remove(t1);
        cells.remove(t2);
        // Both old triangles are being discarded, so their cached data is released before the
        // replacements are built.
        t1.clearCache();
        t2.clearCache();
        LineSegment shared = t1.sharedEdge(t2);
        CornerPoint a_p = t1.vertexOpposite(shared);
        CornerPoint b_p = t2.vertexOpposite(shared);
        // Order matters to legalizeEdge: index 0 holds shared.start and index 1 holds shared.end,
        // and both share the new diagonal from a_p to b_p.
        triangles.add(new FoldTriangle(image, a_p, shared.start, b_p));
        triangles.add(new FoldTriangle(image, a_p, shared.end, b_p));
        cells.add(triangles.get(0));
        cells.add(triangles.get(1));
        return triangles;
    }

    /**
     * 找到和edge共享一条边的另一个cell
     * @param tri 不包括这个cell
     * @param edge   要查找的边
     * @return 和edge共享一条边的另一个cell
     */
    private FoldTriangle findCell(FoldTriangle tri, LineSegment edge) {
        // Linear scan over all cells that returns the first other cell having this edge, or null
        // when none has it.
        for (FoldTriangle t : cells) {
            if (t.equals(tri))
                continue;
            if (t.hasEdge(edge.start, edge.end))
                return t;
        }
        return null;
    }

    private void legalizeEdge(CornerPoint site, FoldTriangle tri, LineSegment edge) {
        FoldTriangle t_oppo = findCell(tri, edge);
        // No neighbour across the edge means there is nothing to flip, which also ends the
        // recursion.
        if (t_oppo == null)
            return;
        CornerPoint a_p = t_oppo.vertexOpposite(edge);
            /* 总共四个点，site，edge的两个端点, a_p(t_oppo 对点)
            * 其中site为新插入的点
            * */
        double dihedralAngle = tri.foldAngle(edge) + t_oppo.foldAngle(edge);
        // The edge stays only if a_p fails tri's canFoldTo test and the two fold angles sum to at
        // most π; for example, 1.2 + 1.5 = 2.7 keeps it, while 1.8 + 1.6 = 3.4 flips it.
        boolean legal = !encloses(tri, a_p) && dihedralAngle <= Math.PI;
        if (!legal) {
            // For cells whose third vertex is site, the flip makes a new diagonal from site to
            // a_p, so the vertex opposite edgeT in each new triangle is one endpoint of the old
            // edge.
            List<FoldTriangle> trianglesT = splitCell(t_oppo, tri);
            LineSegment edgeT = new LineSegment(site, a_p);
            CornerPoint t_a_p = trianglesT.get(0).vertexOpposite(edgeT);
            CornerPoint t_b_p = trianglesT.get(1).vertexOpposite(edgeT);
            {
                LineSegment edge2 = new LineSegment(t_a_p, a_p);
                // Checks the two outer edges that now face site; each further flip repeats this
                // until every edge passes or has no neighbour.
                legalizeEdge(site, trianglesT.get(0), edge2);
                edge2 = new LineSegment(a_p, t_b_p);
                legalizeEdge(site, trianglesT.get(1), edge2);
            }
        }
    }

    private boolean encloses(FoldTriangle t1, CornerPoint first) {
        return t1.canFoldTo(first);
    }

    public Bitmap render(Bitmap.Config colorformat) {
        Bitmap b = Bitmap.createBitmap(image.getWidth(),
                image.getHeight(), colorformat);
        Canvas canvas = new Canvas(b);
        for (FoldTriangle t : getCells()) {
            if (!t.isFullyVisible()) continue;
            t.drawTransformed(canvas, colorformat);
        }
        return b;
    }

    public void recycle() {
        for (FoldTriangle t : cells) {
            t.clearCache();
        }
        // Only a request; the runtime may ignore it.
        System.gc();
    }

    public void setImage(Bitmap image) {
        this.image = image;
        for (FoldTriangle t : cells) {
            // Existing cells get the new source here, and cells built later read the field, so
            // both stay in step.
            t.setSource(image);
        }
    }

    public void removeSites(List<CornerPoint> selectedVertexs) {
        sites.removeAll(selectedVertexs);
        // Sites are removed by equals, then the mesh is regenerated from those that remain.
        rebuild();
    }

    public void addSite(CornerPoint site) {
        // The site is recorded even when no cell contains it; the mesh is then left unchanged, but
        // rebuild tries the site again.
        sites.add(site);
        FoldTriangle boundTriangle = null;
        for (FoldTriangle t1 : cells) {
            if (t1.isInside(site)) {
                boundTriangle = t1;
                break;
            }
        }
        if (boundTriangle != null) {
            FoldTriangle newCell1 = new FoldTriangle(image,
                    boundTriangle.getVertexA(),
                    boundTriangle.getVertexB(), site);
            FoldTriangle newCell2 = new FoldTriangle(image,
                    boundTriangle.getVertexB(),
                    boundTriangle.getVertexC(), site);
            FoldTriangle newCell3 = new FoldTriangle(image,
                    boundTriangle.getVertexC(),
                    boundTriangle.getVertexA(), site);
            // New cells are added before boundTriangle is removed, and each has site as its third
            // vertex, which the flips in legalizeEdge rely on.
            cells.add(newCell1);
            cells.add(newCell2);
            cells.add(newCell3);
            cells.remove(boundTriangle);
            legalizeEdge(site, newCell1,
                    new LineSegment(boundTriangle.getVertexA(),
                            boundTriangle.getVertexB()));
            legalizeEdge(site, newCell2,
                    new LineSegment(boundTriangle.getVertexB(),
                            boundTriangle.getVertexC()));
            legalizeEdge(site, newCell3,
                    new LineSegment(boundTriangle.getVertexC(),
                            boundTriangle.getVertexA()));
        }
    }

    public Bitmap getImage() {
        return image;
    }

    public List<FoldTriangle> getCells() {
        return cells;
    }

    public List<CornerPoint> getSites() {
        return sites;
    }

    public void rebuild() {
        // Copied first because addSite appends to this.sites; clearing the field before the replay
        // keeps each site from being listed twice.
        List<CornerPoint> sites = new CopyOnWriteArrayList<>(this.sites);
        cells.clear();
        this.sites.clear();
        cells.addAll(FoldTriangle.splitIntoTriangles(image));
        for (CornerPoint v : sites) {
            addSite(v);
        }
    }

    public void refreshSites() {
        for (CornerPoint site : getSites()) {
            if (!site.isFixed()) {
                // Sites not marked fixed return to their origin coordinates, and the mesh is not
                // rebuilt.
                site.moveTo(site.getOriginX(), site.getOriginY());
            }
        }
    }

}
