-- The tables of a guide database (data/guides/guide_<id>.db), the same in every guide; each
-- guide_<id>.sql then inserts its rows. Readers: app/guide2/Guide, PoiRecord, Route, PoiInfo,
-- MapRef, AccessRules, model/CardData, CardItem, content/PanoData, alerts/AlertManager.install.
-- Every *_res column is an id_resource of this database's own resources_ext (0 = none).
-- Localized columns end in the language code: EN.

-- The guide itself: the downloader copies this row into Guias (datosAplicacion.db)
CREATE TABLE guia (
  tipo          INTEGER,  -- 0 guide on its own map plane, 1 with a map database
  map           INTEGER,  -- id of that map database, -1 none
  zMin          REAL,
  zMax          REAL,
  zOrig         REAL,
  xOrig         REAL,     -- start point (y up); -1,-1 = centre of the first visible area, with a map (map >= 0)
  yOrig         REAL,
  area          TEXT,     -- 'xmin,ymin,xmax,ymax,visible;...'
  defaultPerfil INTEGER,
  showPerfil    INTEGER,
  card          TEXT,
  cardType      INTEGER,
  openType      INTEGER,
  dataVersion   INTEGER
);

CREATE TABLE languages (
  code    TEXT,           -- language code, the suffix of the localized columns
  id_lang INTEGER
);

-- Services of the guide (row id 1), overrides services_mode_map of appData.plist
CREATE TABLE modes (
  id       INTEGER,
  services INTEGER
);

-- Entries withheld, by kind (app/guide2/AccessRules): 0 language (id_lang), 2 POI (pois.id),
-- 3 card (pois_fichas.id), 10 route (sendas.id), 12 access point (accesos.id)
CREATE TABLE restricciones (
  tipo INTEGER,
  id   TEXT
);

-- Icons: gl 0 map icons (poimap / cartomap atlases), gl 1 AR sprites of the panoramas (panomap
-- atlas, largest height first), including 'ra_final', 'ra_final_selec', 'ra_base_textos' and
-- 'ra_base_textos_selec'
CREATE TABLE iconos (
  id        TEXT,
  image_res INTEGER,
  offsetX   REAL,         -- anchor point in the picture, px
  offsetY   REAL,
  rotate    INTEGER,
  gl        INTEGER,
  height    REAL
);

-- POIs. Keep the column order: the panorama reads icono_ra and icono_ra_sel as columns 6 and 7
CREATE TABLE pois (
  id           TEXT,
  ficha        INTEGER,   -- pois_fichas.id of its card, NULL = no card
  icono        TEXT,      -- map icon (iconos.id, gl 0)
  x            REAL,      -- position on the map plane
  y            REAL,
  tipoFicha    INTEGER,
  icono_ra     TEXT,      -- AR icon (iconos.id, gl 1)
  icono_ra_sel TEXT,      -- AR icon when selected
  lat          REAL,
  lon          REAL,
  titleEN      TEXT,
  descripEN    TEXT,
  image_res    INTEGER,   -- picture
  excluido     INTEGER,   -- 1 = not drawn on the map
  seguible     INTEGER,   -- 1 = can be followed
  georef       INTEGER,   -- 1 = georeferenced
  referencias  INTEGER    -- number of references
);

-- Cards. ficha is the template: 'vistaficha' plain card, 'vistaficha2' second layout,
-- 'vistaficha360' panorama card (its panoramas rows)
CREATE TABLE pois_fichas (
  id         INTEGER PRIMARY KEY,
  ficha      TEXT,
  titleEN    TEXT,
  headerEN   TEXT,        -- HTML
  infoEN     TEXT,        -- HTML; <a href="showimage://NAME"> opens the picture of that nombre
  imageCount INTEGER,
  panoCount  INTEGER,
  audioEN    INTEGER,     -- audio resource (type 1)
  icono_res  INTEGER,     -- icon picture
  lat        REAL,
  lon        REAL,
  videos     TEXT,        -- 'url;url'
  ruta       INTEGER      -- 1 = offer a route to it
);

CREATE TABLE fichas_imagenes (
  id_ficha   INTEGER,
  orden      INTEGER,
  nombre     TEXT,        -- name for showimage:// links
  image_res  INTEGER,
  titleEN    TEXT,
  subtitleEN TEXT
);

-- Panoramas of a 'vistaficha360' card. mode 1 shows every POI of the guide but excluidos,
-- otherwise the POIs listed in pois; alturas 'id=height;...'
CREATE TABLE panoramas (
  id           INTEGER,
  id_ficha     INTEGER,
  orden        INTEGER,
  titleEN      TEXT,
  panorama_res INTEGER,
  offsetNorth  REAL,
  fov          REAL,
  hStart       REAL,
  hEnd         REAL,
  vStart       REAL,
  vEnd         REAL,
  zStart       REAL,
  zEnd         REAL,
  hAngle       REAL,
  vAngle       REAL,
  lat          REAL,      -- camera position
  lon          REAL,
  rangeVision  REAL,
  mode         INTEGER,
  pois         TEXT,      -- 'id;id'
  excluidos    TEXT,      -- 'id;id'
  alturas      TEXT       -- 'id=height;id=height'
);

-- Reference map picture and its bounds on the map plane ([default] 1 picks one of several)
CREATE TABLE mapRef (
  [default]    INTEGER,
  xmin_ref     REAL,
  ymin_ref     REAL,
  xmax_ref     REAL,
  ymax_ref     REAL,
  routeId      INTEGER,
  mapa_ref_res INTEGER
);

-- Access points (entrances) of the guide; empty text/ficha/image come from the POI id_poi
CREATE TABLE accesos (
  id        INTEGER,
  text      TEXT,
  ficha     TEXT,
  image_res INTEGER,
  id_poi    TEXT,
  cardType  INTEGER
);

-- Routes: puntos 'x,y;x,y;...' on the map plane, pois 'id;id' the POIs on the way
CREATE TABLE sendas (
  id      INTEGER,
  titleEN TEXT,
  puntos  TEXT,
  pois    TEXT
);

-- Objects of the map background: an icon at xp,yp (tipo 0 with intervalos: only the intervals)
CREATE TABLE obj_carto (
  icono      TEXT,
  zoom_min   REAL,        -- negative = no limit
  zoom_max   REAL,
  intervalos TEXT,        -- 'x,y;x,y;...' or ''
  tipo       INTEGER,
  xp         REAL,
  yp         REAL,
  ag         REAL         -- angle, degrees
);

-- Pictures and audio of the guide: type 0 picture, 1 audio; external 0 = the bytes are in data
CREATE TABLE resources_ext (
  id_resource  INTEGER PRIMARY KEY,
  type         INTEGER,
  dataSize     INTEGER,
  scale        REAL,
  downloadable BOOL,
  external     BOOL,
  data         BLOB
);
