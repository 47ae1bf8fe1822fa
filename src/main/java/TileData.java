/*
 * Loads a tile map from a ".map" resource and its tile strip from a ".png" resource, then draws
 * the map as a grid. The header fields are read in order. Each field takes two bytes and keeps
 * only the first, except colour depth, which takes one. After the header come width times height
 * tile indices, row by row. On any exception data becomes null and tilesPerSourceHeight 0, so draw
 * draws nothing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class to set up static data for a tiled background screen.
 */
public class TileData {

    byte tileWidth;
    byte tileHeight;
    byte tilesPerSourceWidth;
    byte tilesPerSourceHeight;
    int colorDepth;
    int uniqueTiles;
    byte[] data;
    Image tiledImage;

    /**
     * Internal constructor for loading data for this TileData.
     */
    TileData(String Image_name) {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(Image_name + ".map");
            byte[] temp = new byte[2];
            is.read(temp, 0, 2);
            tileWidth = temp[0];
            is.read(temp, 0, 2);
            tileHeight = temp[0];
            is.read(temp, 0, 2);
            tilesPerSourceWidth = temp[0];
            is.read(temp, 0, 2);
            tilesPerSourceHeight = temp[0];
            is.read(temp, 0, 1);
            colorDepth = BitFunc.shave(temp[0]);
            is.read(temp, 0, 2);
            uniqueTiles = BitFunc.shave(temp[0]);
            // Number of tile indices following the header; for a 16x8 map this is 128 bytes.
            int data_counter = tilesPerSourceWidth * tilesPerSourceHeight;
            if (data_counter > 0) {
                data = new byte[data_counter];
                // readFully is used because a plain read may return fewer bytes than asked.
                new DataInputStream(is).readFully(data, 0, data_counter);
            }
            is.close();
            tiledImage = Image.createImage(Image_name+".png");
            if(tiledImage == null){
            }
        } catch (Exception e) {
            data = null;
            tilesPerSourceHeight = 0;
        }
        if (is != null) {
            is = null;
        }
    }

    /**
     * Draw Tile
     */
    public void draw(Graphics g, int x, int y) {
        for (int i = 0; i < tilesPerSourceHeight; i++) {
            for (int j = 0; j < tilesPerSourceWidth; j++) {
                int tile = BitFunc.shave(data[i * tilesPerSourceWidth + j]);
                // Index 0 leaves the cell empty.
                if (tile != 0) {
                    g.setClip(x + j * tileWidth, y + i * tileHeight, tileWidth, tileHeight);
                    // Tile n sits n steps down the strip, so tile 3 with 8-pixel tiles is drawn 24
                    // pixels higher, leaving only that tile inside the clip.
                    g.drawImage(tiledImage, x + j * tileWidth, y + i * tileHeight - tile * tileWidth, Graphics.LEFT | Graphics.TOP);
                    // Restores the clip to the whole map area for the next cell.
                    g.setClip(x, y, tilesPerSourceWidth * tileWidth, tilesPerSourceHeight * tileHeight);
                }
            }
        }
    }
}
