-- datosAplicacion.db, database slot 0 (database/DbHelper): the registry of the guides on this
-- device, one Guias row per downloaded guide. The downloader (alerts/AlertManager.install) writes
-- the row of a new guide from that guide's own guia row; Trail reads id_guia, dataVersion,
-- removable, base, card, cardType and openType, Guide the rest.
-- Sample project: trail 101 'River walk' ships already downloaded (assets data/guides/guide_101.db).

CREATE TABLE Guias (
  id_guia       INTEGER PRIMARY KEY, -- the trail id (Senda.id_senda in datosProyectos)
  tipo          INTEGER,             -- 0 guide on its own map plane, 1 with a map database
  map           INTEGER,             -- id of that map database, -1 none
  base          TEXT,                -- file name of the guide database under data/guides/
  defaultPerfil INTEGER,
  showPerfil    INTEGER,
  zMin          REAL,                -- zoom range and start zoom
  zMax          REAL,
  zOrig         REAL,
  xOrig         REAL,                -- start point on the map plane (y up); -1,-1 = centre of the first visible area, with a map (map >= 0)
  yOrig         REAL,
  area          TEXT,                -- 'xmin,ymin,xmax,ymax,visible;...'
  lastAccess    REAL,                -- seconds since the epoch
  dataVersion   INTEGER,             -- version of the downloaded data (compared with Senda.dataVersion)
  removable     INTEGER,             -- 1 = the user may delete it
  card          TEXT,                -- card the guide opens on, '' none
  cardType      INTEGER,
  openType      INTEGER              -- 0 or 1; -1 = 1 when there is a card, else 0
);

INSERT INTO Guias (id_guia, tipo, map, base, defaultPerfil, showPerfil, zMin, zMax, zOrig, xOrig, yOrig,
                   area, lastAccess, dataVersion, removable, card, cardType, openType)
VALUES (101, 0, -1, 'guide_101.db', 0, 0, 0, 20, 10, 500, 400,
        '0,0,1000,800,1', 0, 1, 1, '', 0, 0);
