-- Guide of trail 103 'Heritage route' (package 2 'Old town'): served for download by the content
-- server (target/content-server/guides/guide_103.db). Run after guide_schema.sql.
-- Map plane 0..1000 x 0..800 (y up, north), about lon -3.742..-3.722, lat 40.300..40.312.
--   POIs: c1 Town hall (card 1), c2 Old church; route 1 Heritage route

INSERT INTO guia (tipo, map, zMin, zMax, zOrig, xOrig, yOrig, area, defaultPerfil, showPerfil,
                  card, cardType, openType, dataVersion)
VALUES (0, -1, 0, 20, 10, 500, 400, '0,0,1000,800,1', 0, 0, '', 0, 0, 1);

INSERT INTO languages (code, id_lang) VALUES ('EN', 1);

INSERT INTO modes (id, services) VALUES (1, 0);

INSERT INTO iconos (id, image_res, offsetX, offsetY, rotate, gl, height) VALUES
  ('ico_building',         1,  8,  8, 0, 0,  0),
  ('ico_church',           2,  8,  8, 0, 0,  0),
  ('ra_poi',               3, 16, 16, 0, 1, 32),
  ('ra_poi_sel',           4, 16, 16, 0, 1, 32),
  ('ra_final',             5, 12, 24, 0, 1, 24),
  ('ra_final_selec',       6, 12, 24, 0, 1, 24),
  ('ra_base_textos',       7, 32,  8, 0, 1, 16),
  ('ra_base_textos_selec', 8, 32,  8, 0, 1, 16);

INSERT INTO pois (id, ficha, icono, x, y, tipoFicha, icono_ra, icono_ra_sel, lat, lon, titleEN, descripEN,
                  image_res, excluido, seguible, georef, referencias) VALUES
  ('c1', 1,    'ico_building', 475, 365, 0, 'ra_poi', 'ra_poi_sel', 40.3055, -3.7325, 'Town hall',
   'Brick and stone town hall on the main square.', 10, 0, 1, 1, 1),
  ('c2', NULL, 'ico_church',   510, 415, 0, 'ra_poi', 'ra_poi_sel', 40.3062, -3.7318, 'Old church',
   'Sixteenth-century parish church with a square tower.', 0, 0, 1, 1, 0);

INSERT INTO pois_fichas (id, ficha, titleEN, headerEN, infoEN, imageCount, panoCount, audioEN, icono_res,
                         lat, lon, videos, ruta) VALUES
  (1, 'vistaficha', 'Town hall', '<h1>Town hall</h1><p>Main square</p>',
   '<p>The clock on the facade still strikes the hours. <a href="showimage://img1">The facade</a>.</p>',
   1, 0, 0, 0, 40.3055, -3.7325, '', 1);

INSERT INTO fichas_imagenes (id_ficha, orden, nombre, image_res, titleEN, subtitleEN) VALUES
  (1, 1, 'img1', 20, 'The facade', 'Main square');

INSERT INTO sendas (id, titleEN, puntos, pois) VALUES
  (1, 'Heritage route', '440,330;475,365;495,390;510,415', 'c1;c2');

-- icon ico_building: rect 16x16 #B71C1C
INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) VALUES (1, 0, 82, 1, 0, 0, X'89504E470D0A1A0A0000000D49484452000000100000001008060000001FF3FF61000000194944415478DA63D82E23F39F12CC306AC0A801A3060C17030042D5EE10120360610000000049454E44AE426082');
-- icon ico_church: circle 16x16 #4527A0
INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) VALUES (2, 0, 115, 1, 0, 0, X'89504E470D0A1A0A0000000D49484452000000100000001008060000001FF3FF610000003A4944415478DA6360C0025CD517FCC7861908015C1A89328858CD580D2155338621141940AE66B821A30650C180814F075449CA54C94CE46667004A3AA900D11D88A30000000049454E44AE426082');
-- AR icon ra_poi: circle 32x32 #EF6C00
INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) VALUES (3, 0, 166, 1, 0, 0, X'89504E470D0A1A0A0000000D4948445200000020000000200806000000737A7AF40000006D4944415478DAEDD7390A00200C44D11CD8BB7B04ED6CC4B89065C00958FF5749227239B548D39E78CC2EEA86790D9B40ACE24F08EBF815C22B7E84F08EAB88A8F812910A888E4F88BF0159F18120800002D201FC092100DC0720563288A514622D87384C204E3388E334E23CEF0D1175E2829D95D70000000049454E44AE426082');
-- AR icon ra_poi_sel: circle 32x32 #FFD600
INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) VALUES (4, 0, 166, 1, 0, 0, X'89504E470D0A1A0A0000000D4948445200000020000000200806000000737A7AF40000006D4944415478DAEDD7390A00200C44D1DCFF805E277636E216B20C3801EBFF2A49441E479BE8EE49C49CA261186BD805E2153721BCE34F88A8F815223ABE4564C597885240767C42FC0DA88A0F04010410500EE04F0801E03E00B192412CA5106B39C46102719A411CA719E77907A7ACF8E9189634B80000000049454E44AE426082');
-- AR sprite ra_final: rect 24x24 #C2185B
INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) VALUES (5, 0, 94, 1, 0, 0, X'89504E470D0A1A0A0000000D4948445200000018000000180806000000E0773DF8000000254944415478DA63382411FD9F969861D482510B462D18B560D482510B462D18B560685800003DEEF53D79A0D0740000000049454E44AE426082');
-- AR sprite ra_final_selec: rect 24x24 #F48FB1
INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) VALUES (6, 0, 94, 1, 0, 0, X'89504E470D0A1A0A0000000D4948445200000018000000180806000000E0773DF8000000254944415478DA63F8D2BFF13F2D31C3A805A3168C5A306AC1A805A3168C5A306AC1D0B0000069BC332A94EC5FB50000000049454E44AE426082');
-- AR sprite ra_base_textos: rect 64x16 #424242
INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) VALUES (7, 0, 102, 1, 0, 0, X'89504E470D0A1A0A0000000D4948445200000040000000100806000000A6E779290000002D4944415478DAEDD0310100000C0220B3D9BFD316440E0A90B6B72C020408102040800001020408102040C09E0796A9146AF163A3A00000000049454E44AE426082');
-- AR sprite ra_base_textos_selec: rect 64x16 #BDBDBD
INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) VALUES (8, 0, 102, 1, 0, 0, X'89504E470D0A1A0A0000000D4948445200000040000000100806000000A6E779290000002D4944415478DAEDD0310100000C0220FB7732DB16440E0A90B6B72C020408102040800001020408102040C09E074F95D8B5ABA60D2A0000000049454E44AE426082');
-- POI c1 picture: rect 32x32 #EF9A9A
INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) VALUES (10, 0, 104, 1, 0, 0, X'89504E470D0A1A0A0000000D4948445200000020000000200806000000737A7AF40000002F4944415478DAEDCE210100000803B0F78FF0924480189889F965DAFD14010101010101010101010101010181EFC0011BF288B591772EDB0000000049454E44AE426082');
-- card 1 img1: rect 32x32 #8E24AA
INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) VALUES (20, 0, 104, 1, 0, 0, X'89504E470D0A1A0A0000000D4948445200000020000000200806000000737A7AF40000002F4944415478DAEDCE21010000080330C29097209484183713F3ABE9BDA412101010101010101010101010101048071E91996C88B179B6540000000049454E44AE426082');
